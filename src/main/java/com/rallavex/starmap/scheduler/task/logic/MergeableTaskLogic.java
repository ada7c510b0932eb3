/*
 * Runs a task once on behalf of several process instances that are all waiting on it, once their
 * upstream tasks are done. storeTriggerMeta writes one MERGEABLE record per task per instance;
 * shouldExecute takes the triggering instance's record and folds in every other idle, unblocked
 * record of the same task, merging their params. afterExecute removes the context, which deletes
 * the merged records, and listPostTriggerTaskIds unions downstream tasks across the merged
 * instances. An instance counts as complete once none of its records remain.
 */
package com.rallavex.starmap.scheduler.task.logic;

import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可合并任务逻辑：同一任务在多个流程实例中待执行的触发合并为一次执行。
 * 触发元数据与静态逻辑相同，记录类型为 MERGEABLE。
 */
public class MergeableTaskLogic extends BaseLogic {

    private static final Logger log = LoggerFactory.getLogger(MergeableTaskLogic.class);

    private static final String TYPE = ProcessTaskType.MERGEABLE.name();

    public MergeableTaskLogic(TaskContextHolder contextHolder, TaskServiceAdapter taskServiceAdapter) {
        super(contextHolder, taskServiceAdapter);
    }

    @Override
    public boolean shouldExecute(TaskExecutionContext tec) {
        // The first instance id is the triggering one; the context must carry at least one id, or
        // get(0) throws.
        Long processInstanceId = tec.getProcessInstanceIds().get(0);
        // While an upstream task still has a record, incoming params are written onto this task's
        // records so they are kept until a later trigger.
        if (hasPendingPreTask(processInstanceId, tec.getTaskId())) {
            if (Objects.nonNull(tec.getParams()) && !tec.getParams().isEmpty()) {
                updateTaskExecution(tec);
            }
            log.info("pre task of task {} is not complete, wait trigger", tec.getTaskId());
            return false;
        }
        // A null instance list means this task's MERGEABLE records in every instance, keyed by
        // instance id.
        Map<Long, TaskPreExecution> pending = getContextHolder().mapTaskExecution(tec.getTaskId(), null, TYPE);
        TaskPreExecution own = pending.get(processInstanceId);
        // No record means the metadata was removed or the task already finished in this instance;
        // an executing flag of 1 means another run has claimed it.
        if (Objects.isNull(own) || own.getIsExecuting() == 1) {
            return false;
        }
        // 该任务其它上游已完成的待执行触发并入本次执行
        List<Long> processInstanceIds = new ArrayList<>();
        TaskExecutionParam params = new TaskExecutionParam();
        processInstanceIds.add(processInstanceId);
        params.addParams(own.getParams());
        // Example: instances 7 (triggering), 8 and 9 each hold an idle record of this task and 9's
        // upstream is still pending; the run covers [7, 8], with 7's params added first and then
        // 8's.
        for (TaskPreExecution preExecution : pending.values()) {
            // The identity check skips the triggering record, which was already added above.
            if (preExecution == own || preExecution.getIsExecuting() == 1
                    || hasPendingPreTask(preExecution.getProcessId(), tec.getTaskId())) {
                continue;
            }
            processInstanceIds.add(preExecution.getProcessId());
            params.addParams(preExecution.getParams());
        }
        tec.setProcessInstanceIds(processInstanceIds);
        tec.setParams(params);
        // Writes the merged instance ids and this context id onto the pre-execution records before
        // the task runs.
        getContextHolder().updateTaskExecutingProcess(tec.getTaskId(), processInstanceIds, tec.getId());
        return true;
    }

    /**
     * A task is blocked in an instance while any task that lists it as downstream still has a
     * record there; that record goes away when the upstream task's context is removed.
     */
    private boolean hasPendingPreTask(Long processInstanceId, Long taskId) {
        List<Long> preTaskIds = getContextHolder().listPreTaskIds(processInstanceId, taskId, TYPE);
        return CollectionUtils.isNotEmpty(preTaskIds)
                && CollectionUtils.isNotEmpty(getContextHolder().listPreExecution(processInstanceId, preTaskIds, TYPE));
    }

    @Override
    public void afterExecute(TaskExecutionContext tec, ExecutionResult exeResult) {
        // Goes through TaskContextHolder.removeContext, which also deletes this task's records in
        // every merged instance.
        getContextHolder().removeContext(tec);
    }

    /**
     * 与静态逻辑相同，原地去掉 startTaskList 中作为其它任务下游的任务，须传入可变列表
     */
    @Override
    public void storeTriggerMeta(Long processId, TaskExecutionParam execParam, List<Long> startTaskList,
                                 List<Pair<Long, Long>> taskRelList) {
        // Example: start [1, 2] with relations (1,3) and (2,3) gives taskSets {1,2,3}, start stays
        // [1,2] and postTaskMap {1:[3], 2:[3]}; tasks 1 and 2 get execParam, task 3 gets empty
        // params and a null downstream list.
        Map<Long, List<Long>> postTaskMap = new HashMap<>();
        Set<Long> taskSets = new LinkedHashSet<>(startTaskList);
        if (CollectionUtils.isNotEmpty(taskRelList)) {
            for (Pair<Long, Long> prePostPair : taskRelList) {
                taskSets.add(prePostPair.getFirst());
                taskSets.add(prePostPair.getSecond());
                // getSecond() is a Long, so List.remove(Object) is called and the value is
                // removed, not an index.
                startTaskList.remove(prePostPair.getSecond());
                postTaskMap.computeIfAbsent(prePostPair.getFirst(), preTaskId -> new ArrayList<>()).add(
                        prePostPair.getSecond());
            }
        }
        List<TaskPreExecution> taskPreExecutions = new ArrayList<>();
        for (Long taskId : taskSets) {
            TaskPreExecution taskPreExecution = new TaskPreExecution();
            taskPreExecution.setTaskId(taskId);
            taskPreExecution.setIsExecuting((byte) 0);
            taskPreExecution.setGmtCreate(new Date());
            taskPreExecution.setProcessTaskType(TYPE);
            taskPreExecution.setProcessId(processId);
            // Only tasks still left in startTaskList after the removals receive the caller's
            // params.
            taskPreExecution.setParams(startTaskList.contains(taskId) ? execParam
                    : new TaskExecutionParam());
            taskPreExecution.setPostTaskIds(postTaskMap.get(taskId));
            taskPreExecutions.add(taskPreExecution);
        }
        getContextHolder().saveTaskPreExecution(taskPreExecutions);
    }

    @Override
    public void removeProcessMeta(Long processId) {
        getContextHolder().removeTaskPreExecution(processId);
    }

    @Override
    public List<Long> listPostTriggerTaskIds(TaskExecutionContext tec) {
        // The LinkedHashSet drops a downstream task shared by several merged instances while
        // keeping first-seen order.
        Set<Long> postTaskIds = new LinkedHashSet<>();
        for (Long processInstanceId : tec.getProcessInstanceIds()) {
            postTaskIds.addAll(getContextHolder().listPostTaskIds(processInstanceId, tec.getTaskId(), TYPE));
        }
        return new ArrayList<>(postTaskIds);
    }

    @Override
    public boolean isProcessComplete(Long processInstanceId) {
        // Records of every type count here, not only MERGEABLE ones.
        return getContextHolder().listProcessTaskIds(processInstanceId).isEmpty();
    }

    @Override
    public void updateTaskExecution(TaskExecutionContext ctx) {
        // The same params are written into this task's record in each instance of the context.
        for (Long processInstanceId : ctx.getProcessInstanceIds()) {
            getContextHolder().updateTaskPreExecutionParam(ctx.getTaskId(), processInstanceId, ctx.getParams());
        }
    }

    @Override
    public void handleProcessStatus(StarmapTaskExecutor starmapTaskExecutor, Long processInstanceId,
                                    TaskExecutionContext tec, ExecutionResult exeResult) {
        // Only FAILED and STOPPED change the instance; any other result returns without an update.
        Byte status;
        if (exeResult.getTaskExeStatus() == TaskExeStatus.FAILED) {
            status = ProcessInstanceStatus.FAILED.getValue();
        } else if (exeResult.getTaskExeStatus() == TaskExeStatus.STOPPED) {
            status = ProcessInstanceStatus.STOPPED.getValue();
        } else {
            return;
        }
        TaskProcessInstance update = new TaskProcessInstance();
        update.setId(processInstanceId);
        update.setStatus(status);
        update.setUpdateOperator(tec.getOperator());
        getTaskServiceAdapter().getStarmapServiceFactory().getTaskProcessInstanceService().update(update);
        if (exeResult.getTaskExeStatus() == TaskExeStatus.FAILED) {
            // Per-instance params are stored under the instance id as a string key, so
            // tec.getParams() must be non-null; a missing entry falls back to a default
            // ProcessStrategy.
            Map<String, Object> processParam = tec.getParams().getProcessParams()
                    .get(String.valueOf(processInstanceId));
            ProcessStrategy processStrategy = processParam == null ? new ProcessStrategy()
                    : ProcessStrategy.parse(processParam.get(ProcessStrategy.PROCESS_STRATEGY));
            // Under stop-on-failure the instance's remaining records are deleted, so none of its
            // tasks can trigger and isProcessComplete then finds it empty.
            if (processStrategy.getStrategyOnTaskFailed() == ProcessStrategy.FailedStrategy.STOP_ON_FAILED) {
                removeProcessMeta(processInstanceId);
            }
        }
    }
}
