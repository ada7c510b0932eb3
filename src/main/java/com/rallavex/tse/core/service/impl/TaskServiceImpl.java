/*
 * Adapts the starmap task service to this layer's TaskService. Each method fetches the starmap
 * service from the factory and delegates. Write operations go through call, which turns a checked
 * StarmapException into a RallavexException with TASK_ERROR and the same message, while reads call
 * starmap directly. Relation, schedule and delete updates pass the operator from
 * Holder.getCurrentOperator(). toModel assembles task models from the task, its schedule config
 * and its upstream relations, each read separately.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.common.util.Holder;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 基于starmap任务服务的实现，starmap的受检异常转为RallavexException
 */
@Service
public class TaskServiceImpl implements TaskService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public Task getTaskById(Long taskId) {
        return taskService().getById(taskId);
    }

    @Override
    public Task getTaskByGuid(String tenantId, String guid) {
        return taskService().getByGuid(tenantId, guid);
    }

    @Override
    public TaskModel getTaskModelById(Long taskId) {
        // A missing task yields null, because toModel returns null for a null task. Otherwise two
        // more starmap reads follow, one for the schedule and one for the relations.
        return toModel(getTaskById(taskId));
    }

    @Override
    public TaskModel getTaskModelByGuid(String tenantId, String guid) {
        return toModel(getTaskByGuid(tenantId, guid));
    }

    @Override
    public int saveTask(TaskModel taskModel) {
        // The TaskModel itself is passed as the Task, with its single schedule config and its
        // upstream relations. Starmap's int result is returned unchanged.
        return call(() -> taskService().addTask(taskModel, taskModel.getScheduleConfig(),
                taskModel.getPreTaskRelationList()));
    }

    @Override
    public int updateTask(TaskModel taskModel) {
        // The starmap update takes a list of schedule configs. A null config becomes an empty list
        // and any other config becomes a one-element list.
        List<ScheduleConfig> scheduleConfigs = Objects.isNull(taskModel.getScheduleConfig())
                ? CollectionUtils.emptyList() : CollectionUtils.singletonList(taskModel.getScheduleConfig());
        return call(() -> taskService().updateTask(taskModel, scheduleConfigs, taskModel.getPreTaskRelationList()));
    }

    @Override
    public int updateTaskPreRelation(Long taskId, List<TaskRelation> preRelations) {
        // Upstream relations are replaced, using the operator held by Holder for the current
        // thread.
        return call(() -> taskService().updateTaskRelation(taskId, preRelations, Holder.getCurrentOperator()));
    }

    /**
     * 返回更新的任务数，scheduleConfig为null（不调度）时删除已有调度
     */
    @Override
    public int updateTaskScheduleConfig(Long taskId, Byte scheduleType, ScheduleConfig scheduleConfig) {
        // Uses the same null-to-empty-list mapping as updateTask.
        List<ScheduleConfig> scheduleConfigs = Objects.isNull(scheduleConfig)
                ? CollectionUtils.emptyList() : CollectionUtils.singletonList(scheduleConfig);
        call(() -> taskService().updateTaskSchedule(taskId, scheduleConfigs, Holder.getCurrentOperator()));
        // Starmap's result is discarded, and 1 is returned whenever the call does not throw.
        return 1;
    }

    @Override
    public int deleteTasks(List<Task> tasks) {
        // When CollectionUtils.isEmpty holds, 0 is returned without calling starmap.
        if (CollectionUtils.isEmpty(tasks)) {
            return 0;
        }
        // Only the ids are sent to starmap. The other fields of each Task play no part in the
        // delete.
        List<Long> taskIds = StreamUtils.toList(tasks, Task::getId);
        return call(() -> taskService().deleteTaskByIds(taskIds, Holder.getCurrentOperator()));
    }

    @Override
    public List<Task> listByTaskIds(List<Long> taskIds) {
        // When the id list is empty, an empty list is returned without querying starmap.
        if (CollectionUtils.isEmpty(taskIds)) {
            return CollectionUtils.emptyList();
        }
        return taskService().listTaskByIds(taskIds);
    }

    @Override
    public Page<Task> pageTask(Page<Task> page, PageTaskQuery query) {
        return taskService().pageByQuery(page, query);
    }

    @Override
    public List<Task> queryTask(TaskQuery query) {
        return taskService().queryTask(query);
    }

    /**
     * starmap批量新增后任务id已写回，据此构建 guid -> id
     */
    @Override
    public Map<String, Long> multiAddTask(MultiAddTask multiAddTask) {
        call(() -> taskService().multiAddTask(multiAddTask));
        // The map is read from the same Task objects after the batch insert. The LinkedHashMap
        // keeps the input order, and a repeated guid keeps its last id: tasks with guid g and ids
        // 5 and 7 give g -> 7.
        Map<String, Long> guidIds = new LinkedHashMap<>();
        for (Task task : multiAddTask.getTasks()) {
            guidIds.put(task.getGuid(), task.getId());
        }
        return guidIds;
    }

    @Override
    public ScheduleConfig getScheduleConfig(Long taskId) {
        return taskService().getScheduleConfig(taskId);
    }

    /**
     * Copies the task's properties into a new TaskModel with BeanUtils, then fills in the schedule
     * config, schedule type and upstream relations.
     */
    private TaskModel toModel(Task task) {
        if (Objects.isNull(task)) {
            return null;
        }
        TaskModel taskModel = new TaskModel();
        BeanUtils.copyProperties(task, taskModel);
        ScheduleConfig scheduleConfig = taskService().getScheduleConfig(task.getId());
        taskModel.setScheduleConfig(scheduleConfig);
        // Without a schedule config, the type is TaskScheduleType.NONE's value. Otherwise it is
        // the value of the config's own schedule type, which must then be non-null.
        taskModel.setScheduleType(Objects.isNull(scheduleConfig) ? TaskScheduleType.NONE.getValue()
                : scheduleConfig.getScheduleType().getValue());
        taskModel.setPreTaskRelationList(taskService().listPreRelation(task.getId()));
        return taskModel;
    }

    /**
     * Fetched from the factory on every use, like the other starmap services in this package.
     */
    private com.rallavex.starmap.service.TaskService taskService() {
        return starmapServiceFactory.getTaskService();
    }

    /**
     * Runs one starmap call and rethrows StarmapException as RallavexException with TASK_ERROR and
     * the original message. Runtime exceptions pass through unchanged.
     */
    private static <T> T call(StarmapCall<T> starmapCall) {
        try {
            return starmapCall.call();
        } catch (StarmapException e) {
            throw new RallavexException(TseErrorCode.TASK_ERROR, e.getMessage());
        }
    }

    /**
     * A call shape that may throw the checked StarmapException, so starmap methods can be passed
     * as lambdas to call.
     */
    @FunctionalInterface
    private interface StarmapCall<T> {
        T call() throws StarmapException;
    }
}
