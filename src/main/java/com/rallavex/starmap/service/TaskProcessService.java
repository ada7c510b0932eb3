package com.rallavex.starmap.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.service.model.query.TaskProcessQuery;

import java.util.List;

/**
 * 任务流程服务
 */
public interface TaskProcessService {

    /**
     * 创建单独的任务流程
     * @param process
     * @param schedules
     * @return
     * @throws StarmapException
     */
    int createTaskProcess(TaskProcess process, List<ScheduleConfig> schedules) throws StarmapException;

    /**
     * 更新任务流程
     * @param process
     * @return
     * @throws StarmapException
     */
    int updateTaskProcess(TaskProcess process) throws StarmapException;

    /**
     * 更新任务流程调度配置
     * @param processId
     * @param scheduleConfig
     * @param lastUpdateUser
     * @return
     * @throws StarmapException
     */
    int updateTaskProcessSchedules(Long processId, List<ScheduleConfig> scheduleConfig, String lastUpdateUser) throws StarmapException;

    /**
     * 任务流程上线
     * @param processId
     * @param lastUpdateUser
     */
    int onlineTaskProcess(Long processId,  String lastUpdateUser)throws StarmapException;

    /**
     * 任务流程下线
     * @param processId
     * @param lastUpdateUser
     * @return
     */
    int offlineTaskProcess(Long processId, String lastUpdateUser)throws StarmapException;

    /**
     * 删除任务流程
     * @param processId
     * @param lastUpdateUser
     * @return
     */
    int deleteTaskProcess(Long processId, String lastUpdateUser)throws StarmapException;

    /**
     * 分页查询流程
     * @param page
     * @param query
     * @return
     */
    Page<TaskProcess> pageByQuery(Page<TaskProcess> page, TaskProcessQuery query);

    /**
     * 根据ID批量查询流程
     * @param ids
     * @return
     */
    List<TaskProcess> listProcessByIds(List<Long> ids);

    /**
     * 根据ID查询流程
     * @param processId
     * @return
     */
    TaskProcess getById(Long processId);
}
