/*
 * Defines task operations for this layer: lookup by id or by tenant and guid, and a task model
 * that joins a task with its schedule config and upstream relations. It also covers save and
 * update, which replace the schedule and relations as a whole, plus deletion, listing, paging,
 * querying and batch creation returning guid to id.
 */
package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.List;
import java.util.Map;

/**
 * 任务服务，基于starmap任务服务，操作人取自当前线程
 */
public interface TaskService {

    /**
     * 根据id获取任务，不存在返回null
     */
    Task getTaskById(Long taskId);

    /**
     * 根据租户和guid获取任务，不存在返回null
     */
    Task getTaskByGuid(String tenantId, String guid);

    /**
     * 获取任务及其调度配置和上游依赖，不存在返回null
     */
    TaskModel getTaskModelById(Long taskId);

    /**
     * 根据租户和guid获取任务模型，不存在返回null
     */
    TaskModel getTaskModelByGuid(String tenantId, String guid);

    /**
     * 保存任务、调度配置及上游依赖，生成的id写回taskModel
     */
    int saveTask(TaskModel taskModel);

    /**
     * 更新任务，调度配置和上游依赖整体替换
     */
    int updateTask(TaskModel taskModel);

    /**
     * 替换任务的上游依赖
     */
    int updateTaskPreRelation(Long taskId, List<TaskRelation> preRelations);

    /**
     * 替换任务的调度配置，scheduleConfig为null时删除调度
     */
    int updateTaskScheduleConfig(Long taskId, Byte scheduleType, ScheduleConfig scheduleConfig);

    /**
     * 删除任务
     */
    int deleteTasks(List<Task> tasks);

    List<Task> listByTaskIds(List<Long> taskIds);

    /**
     * PageTaskQuery adds a guid IN condition to the starmap task query used for paging.
     */
    Page<Task> pageTask(Page<Task> page, PageTaskQuery query);

    List<Task> queryTask(TaskQuery query);

    /**
     * 批量新增任务，返回 guid -> 任务id
     */
    Map<String, Long> multiAddTask(MultiAddTask multiAddTask);

    /**
     * The implementation reads this same config when building a TaskModel and maps a missing
     * config to schedule type NONE.
     */
    ScheduleConfig getScheduleConfig(Long taskId);
}
