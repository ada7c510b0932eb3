package com.rallavex.starmap.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.model.query.TaskQuery;

import java.util.List;

/**
 * 任务服务
 */
public interface TaskService {

    /**
     * 批量添加、更新任务
     * @param multiAddTask
     * @return
     * @throws StarmapException
     */
    int multiAddTask(MultiAddTask multiAddTask) throws StarmapException;

    /**
     * 添加任务
     * @param task
     * @param scheduler
     * @param taskRelations
     * @return
     * @throws StarmapException
     */
    int addTask(Task task, List<ScheduleConfig> scheduler, List<TaskRelation> taskRelations) throws StarmapException;

    /**
     * 添加任务
     * @param task
     * @param scheduleConfig
     * @param taskRelations
     * @return
     * @throws StarmapException
     */
    int addTask(Task task, ScheduleConfig scheduleConfig, List<TaskRelation> taskRelations) throws StarmapException;


    /**
     * 添加任务
     * @param task
     * @param taskRelations
     * @return
     * @throws StarmapException
     */
    int addTask(Task task, List<TaskRelation> taskRelations) throws StarmapException;


    /**
     * 添加任务
     * @param task
     * @return
     * @throws StarmapException
     */
    int addTask(Task task) throws StarmapException;


    /**
     * 更新任务
     * @param task
     * @param scheduleConfigs
     * @return
     * @throws StarmapException
     */
    int updateTask(Task task, List<ScheduleConfig> scheduleConfigs, List<TaskRelation> taskRelations) throws StarmapException;


    /**
     * 更新任务
     * @param task
     * @param scheduleConfigs
     * @param taskRelations
     * @return
     */
    int updateTaskSelective(Task task, List<ScheduleConfig> scheduleConfigs, List<TaskRelation> taskRelations) throws StarmapException;


    /**
     * 更新任务
     * @param task
     * @return
     * @throws StarmapException
     */
    int updateTask(Task task);


    /**
     * 更新任务调度配置
     * @param taskId  任务id
     * @param scheduleConfigs 任务调度配置
     * @param lastUpdateUser 最后更新人
     * @return
     * @throws StarmapException
     */
    int updateTaskSchedule(Long taskId, List<ScheduleConfig> scheduleConfigs, String lastUpdateUser)throws StarmapException;

    /**
     * 添加任务调度配置
     * @param taskId
     * @param scheduleConfig
     * @param lastUpdateUser
     * @return
     * @throws StarmapException
     */
    int addTaskSchedule(Long taskId,  ScheduleConfig scheduleConfig, String lastUpdateUser)throws StarmapException;

    /**
     * 删除任务调度配置
     * @param taskId
     * @param scheduleId
     * @param lastUpdateUser
     * @return
     * @throws StarmapException
     */
    int deleteTaskSchedule(Long taskId, Long scheduleId, String lastUpdateUser)throws StarmapException;

    /**
     * 根据id获取调度配置
     * @param taskId
     * @return
     */
    ScheduleConfig getScheduleConfig(Long taskId);

    /**
     * 根据任务ID获取调度配置
     * @param taskId
     * @return
     */
    List<ScheduleConfig> listScheduleConfig(Long taskId);

    /**
     * 指定上下游关系
     * @param taskId
     * @param taskRelations
     * @return
     * @throws StarmapException
     */
    int updateTaskRelation(Long taskId, List<TaskRelation> taskRelations, String lastUpdateUser) throws StarmapException;


    /**
     * 添加上下游关系
     * @param taskId
     * @param taskRelations
     * @return
     * @throws StarmapException
     */
    int addTaskRelation(Long taskId, List<TaskRelation> taskRelations, String lastUpdateUser) throws StarmapException;

    /**
     * 删除上下游关系
     * @param taskId
     * @param relationTaskIds
     * @return
     * @throws StarmapException
     */
    int deleteTaskRelation(Long taskId, List<Long> relationTaskIds, String lastUpdateUser)throws StarmapException;

    /**
     * 批量删除上下游关系
     * @param relationIds
     * @param lastUpdateUser
     * @return
     * @throws StarmapException
     */
    int deleteTaskRelationByIds(List<Long> relationIds, String lastUpdateUser)throws StarmapException;

    /**
     * 查询上游节点
     * @param taskId
     * @return
     */
    List<TaskRelation> listPreRelation(Long taskId);

    /**
     * 查询下游节点
     * @param taskId
     * @return
     */
    List<TaskRelation> listPostRelation(Long taskId);

    /**
     * 根据任务查询对应的节点关系
     * @param taskIds
     * @return
     */
    List<TaskRelation> listRelationByTaskIds(List<Long> taskIds);

    /**
     * 根据任务id删除任务记录
     * @param taskId
     * @param lastUpdateUser
     */
    int deleteTaskById(Long taskId, String lastUpdateUser) throws StarmapException;


    /**
     * 根据任务id批量删除任务记录
     *
     * @param taskIds
     * @param lastUpdateUser
     */
    int deleteTaskByIds(List<Long> taskIds, String lastUpdateUser) throws StarmapException;

    /**
     * 通过与任务id获取任务
     * @param taskId
     * @return
     */
    Task getById(Long taskId);


    /**
     * 根据guid获取任务
     * @param tenantId
     * @param guid
     * @return
     */
    Task getByGuid(String tenantId, String guid);

    /**
     * 通过多个任务id获取任务
     * @param taskIds
     * @return
     */
    List<Task> listTaskByIds(List<Long> taskIds);


    /**
     * 通分页查询
     * @param page
     * @return
     */
    Page<Task> pageByQuery(Page<Task> page, TaskQuery query);

    /**
     * 任务查询
     * @param query
     * @return
     */
    List<Task> queryTask(TaskQuery query);


    /**
     * 非完整的任务对象获取
     * @param processId
     * @return
     */
    List<Task> listTaskByProcessId(Long processId);


}
