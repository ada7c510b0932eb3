/*
 * Wraps TaskExecutionService for two kinds of records: execution contexts keyed by context id, and
 * pre-execution records, one per task per process instance, holding the task's downstream task
 * ids, parameters and an executing flag. Scheduling logic reads these records as a dependency
 * graph: a task's upstream tasks are those whose records list it as downstream, and an instance
 * with no records left has no unfinished tasks. Removing a context also deletes that task's
 * records in the instances it ran for, so later dependency checks no longer see it.
 */
package com.rallavex.starmap.scheduler.task.holder;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.service.TaskExecutionService;
import com.rallavex.starmap.service.config.TaskProperties;
import com.rallavex.starmap.service.model.query.PreExecutionQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 任务执行上下文和预执行记录的存取
 */
public class TaskContextHolder {

    private final TaskExecutionService taskExecutionService;

    private final TaskProperties taskProperties;

    public TaskContextHolder(TaskExecutionService taskExecutionService, TaskProperties taskProperties) {
        this.taskExecutionService = taskExecutionService;
        this.taskProperties = taskProperties;
    }

    public TaskExecutionContext getContext(String ctxId) {
        return taskExecutionService.getExecutionContext(ctxId);
    }

    public void saveContext(String ctxId, TaskExecutionContext tec) {
        taskExecutionService.saveExecutingContext(ctxId, tec);
    }

    /**
     * 保存上下文，同一任务同一 parallelNo 已有上下文时返回 false
     */
    public boolean trySaveContext(TaskExecutionContext tec) {
        // The context's own id is the key; whether a duplicate save is refused is decided by the
        // service.
        return taskExecutionService.trySaveExecutionContext(tec.getId(), tec);
    }

    public void rollbackContext(TaskExecutionContext tec) {
        taskExecutionService.rollbackExecutingContext(tec);
    }

    /**
     * 任务结束：删除上下文以及该任务在这些流程实例下的预执行记录
     */
    public void removeContext(TaskExecutionContext tec) {
        // The context is deleted first; record cleanup is skipped when there is no task id or no
        // process instance ids, and then only the context goes away.
        taskExecutionService.deleteExecutingContext(tec);
        if (Objects.nonNull(tec.getTaskId()) && CollectionUtils.isNotEmpty(tec.getProcessInstanceIds())) {
            PreExecutionQuery query = new PreExecutionQuery();
            query.setTaskId(tec.getTaskId());
            query.setProcessIds(tec.getProcessInstanceIds());
            // No type filter is set, so this task's records of any process task type in those
            // instances are deleted.
            List<TaskPreExecution> preExecutions = taskExecutionService.listTaskPreExecution(query);
            if (CollectionUtils.isNotEmpty(preExecutions)) {
                taskExecutionService.deletePreExecution(StreamUtils.toList(preExecutions, TaskPreExecution::getId));
            }
        }
    }

    public void saveTaskPreExecution(List<TaskPreExecution> taskPreExecutions) {
        if (CollectionUtils.isNotEmpty(taskPreExecutions)) {
            taskExecutionService.addTaskPreExecution(taskPreExecutions);
        }
    }

    public void removeTaskPreExecution(Long processId) {
        taskExecutionService.deleteProcessPreExecution(processId);
    }

    /**
     * 流程实例中以 taskId 为下游的任务 id
     */
    public List<Long> listPreTaskIds(Long processInstanceId, Long taskId, String type) {
        // No task filter is set: every record of the given type in the instance is fetched and
        // scanned in memory. Example: records A→[C] and B→[C, D]; asking for C returns [A, B].
        PreExecutionQuery query = new PreExecutionQuery();
        query.setProcessId(processInstanceId);
        query.setProcessTaskType(type);
        List<Long> preTaskIds = new ArrayList<>();
        for (TaskPreExecution preExecution : taskExecutionService.listTaskPreExecution(query)) {
            // Records with a null or empty downstream list can never be upstream of anything and
            // are skipped.
            if (CollectionUtils.isNotEmpty(preExecution.getPostTaskIds()) && preExecution.getPostTaskIds().contains(taskId)) {
                preTaskIds.add(preExecution.getTaskId());
            }
        }
        return preTaskIds;
    }

    public List<TaskPreExecution> listPreExecution(Long processInstanceId, List<Long> taskIds, String type) {
        PreExecutionQuery query = new PreExecutionQuery();
        query.setProcessId(processInstanceId);
        query.setTaskIds(taskIds);
        query.setProcessTaskType(type);
        return taskExecutionService.listTaskPreExecution(query);
    }

    /**
     * 任务的预执行记录，按流程实例 id 分组；processInstanceIds 为 null 时不限流程实例
     */
    public Map<Long, TaskPreExecution> mapTaskExecution(Long taskId, List<Long> processInstanceIds, String type) {
        PreExecutionQuery query = new PreExecutionQuery();
        query.setTaskId(taskId);
        query.setProcessIds(processInstanceIds);
        query.setProcessTaskType(type);
        // One record is kept per instance; if the query returns two for the same instance, the
        // later one overwrites the earlier.
        Map<Long, TaskPreExecution> map = new HashMap<>();
        for (TaskPreExecution preExecution : taskExecutionService.listTaskPreExecution(query)) {
            map.put(preExecution.getProcessId(), preExecution);
        }
        return map;
    }

    public void updateTaskExecutingProcess(Long taskId, List<Long> processInstanceIds, String ctxId) {
        taskExecutionService.updatePreExecutingProcess(taskId, processInstanceIds, ctxId);
    }

    public List<Long> listPostTaskIds(Long processInstanceId, Long taskId, String type) {
        // Reuses mapTaskExecution with a single-instance list and then picks that instance's
        // record.
        Map<Long, TaskPreExecution> map = mapTaskExecution(taskId, CollectionUtils.singletonList(processInstanceId), type);
        TaskPreExecution preExecution = map.get(processInstanceId);
        if (Objects.isNull(preExecution) || Objects.isNull(preExecution.getPostTaskIds())) {
            // A missing record and a null downstream list both give a new empty list; otherwise
            // the record's own list is returned.
            return new ArrayList<>();
        }
        return preExecution.getPostTaskIds();
    }

    /**
     * 流程实例中尚未结束的任务 id
     */
    public List<Long> listProcessTaskIds(Long processInstanceId) {
        PreExecutionQuery query = new PreExecutionQuery();
        query.setProcessId(processInstanceId);
        // No type filter, so records of every type count; an empty result means no task of the
        // instance is left.
        return StreamUtils.toList(taskExecutionService.listTaskPreExecution(query), TaskPreExecution::getTaskId);
    }

    public void updateTaskPreExecutionParam(Long taskId, Long processInstanceId, TaskExecutionParam param) {
        taskExecutionService.updateTaskPreExecutionParam(taskId, processInstanceId, param);
    }
}
