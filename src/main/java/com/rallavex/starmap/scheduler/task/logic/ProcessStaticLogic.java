/*
 * Drives a workflow from the task instance rows kept by the task-instance service. A task may run
 * only while no INIT or EXECUTING instance in the same process instance lists it as a successor.
 * Successors come from the instance's own post-task ids. The process counts as complete once no
 * INIT or EXECUTING instance remains. When a task fails or stops, the process strategy decides
 * whether the remaining pending instances are stopped, and the process instance row is updated.
 */
package com.rallavex.starmap.scheduler.task.logic;

import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.TaskServiceAdapter;
import com.rallavex.starmap.service.config.StarmapServiceFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 静态拓扑逻辑
 *
 */
public class ProcessStaticLogic extends BaseLogic {

    /**
     * Source of the task-instance and process-instance services, taken from the adapter once at
     * construction.
     */
    private final StarmapServiceFactory starmapServiceFactory;

    public ProcessStaticLogic(TaskContextHolder taskContextHolder, TaskServiceAdapter taskServiceAdapter) {
        super(taskContextHolder, taskServiceAdapter);
        this.starmapServiceFactory = taskServiceAdapter.getStarmapServiceFactory();
    }

    @Override
    public boolean shouldExecute(TaskExecutionContext tec) {
        // Only the first process instance id is checked, so the id list must be non-empty.
        // Example: while task 7 is still EXECUTING with post ids [9], the context for task 9 gets
        // false here.
        List<TaskInstance> taskInstances = listUnCompleteTaskInstance(tec.getTask().getProcessId(),
                tec.getProcessInstanceIds().get(0));

        for (TaskInstance taskInstance : taskInstances) {

            List<Long> postTaskIds = taskInstance.getPostTaskIds();
            // A null or empty successor list blocks nothing, so such instances are passed over.
            if (CollectionUtils.isNotEmpty(postTaskIds) && postTaskIds.contains(tec.getTaskId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterExecute(TaskExecutionContext tec, ExecutionResult exeResult) {
        // Only the in-memory context is dropped; the task instance rows stay for the checks in
        // this class to read.
        getContextHolder().removeContext(tec);
    }

    /**
     * Left empty because successors are read from task instance rows instead of stored trigger
     * metadata.
     */
    @Override
    public void storeTriggerMeta(Long processId, TaskExecutionParam execParam, List<Long> startTaskList,
            List<Pair<Long, Long>> taskRelList) {

    }

    @Override
    public void removeProcessMeta(Long processId) {

    }

    @Override
    public List<Long> listPostTriggerTaskIds(TaskExecutionContext tec) {
        // Null post ids become an empty list so callers can iterate without a null check; a
        // non-null list is returned as it is.
        List<Long> postTaskIds = tec.getTaskInstance().getPostTaskIds();
        return postTaskIds == null ? Collections.emptyList() : postTaskIds;
    }

    @Override
    public boolean isProcessComplete(Long processInstanceId) {
        // The process id is read from the process instance row because the pending-instance query
        // needs both ids.
        TaskProcessInstance processInstance = starmapServiceFactory.getTaskProcessInstanceService()
                .getById(processInstanceId);
        return CollectionUtils.isEmpty(
                listUnCompleteTaskInstance(processInstance.getProcessId(), processInstanceId));
    }

    private List<TaskInstance> listUnCompleteTaskInstance(Long processId, Long processInstanceId) {
        List<TaskInstance> taskInstances = starmapServiceFactory.getTaskInstanceService().listByProcessId(processId,
                processInstanceId);

        // Pending means status INIT or EXECUTING; every other status counts as finished here.
        return taskInstances
                .stream()
                .filter(taskInstance -> Objects.equals(taskInstance.getStatus(), TaskStatus.INIT.getValue()) ||
                        Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())
                )
                .collect(Collectors.toList());
    }

    @Override
    public void updateTaskExecution(TaskExecutionContext ctx) {
        // Loads the stored instance, replaces its param map with the context's parameters and
        // saves the whole row back.
        TaskInstance taskInstance = starmapServiceFactory.getTaskInstanceService().getByTaskIdAndProcessIds(
                ctx.getTaskId(), ctx.getProcessInstanceIds());
        taskInstance.setParam(ctx.getParams().toMap());
        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(taskInstance);
    }

    @Override
    public void handleProcessStatus(StarmapTaskExecutor starmapTaskExecutor, Long processInstanceId, TaskExecutionContext tec, ExecutionResult exeResult) {
        // Strategies are kept per process instance under the instance id as a string; with no
        // entry, the empty map passes null to parse.
        Map<String, Object> processParam = tec.getParams().getProcessParams().getOrDefault(String.valueOf(processInstanceId),
                Collections.emptyMap());
        ProcessStrategy processStrategy = ProcessStrategy.parse(processParam.get(ProcessStrategy.PROCESS_STRATEGY));

        // On failure, pending instances are stopped first, and only under STOP_ON_FAILED, then the
        // process instance is marked FAILED whatever the strategy.
        if (exeResult.getTaskExeStatus() == TaskExeStatus.FAILED) {
            // 根据工作流策略，停止流程下的任务
            if (processStrategy.getStrategyOnTaskFailed() == ProcessStrategy.FailedStrategy.STOP_ON_FAILED) {
                List<TaskInstance> unCompleteTaskInstances = listUnCompleteTaskInstance(tec.getTaskInstance().getProcessId(),
                        processInstanceId);
                for (TaskInstance taskInstance : unCompleteTaskInstances) {
                    starmapTaskExecutor.stop(taskInstance.getId(), "工作流执行失败，停止任务");
                }
            }
            // 更新流程状态为失败
            TaskProcessInstance update = new TaskProcessInstance();
            // The update object is built with only id, status and operator set instead of being
            // loaded from the service.
            update.setId(processInstanceId);
            update.setStatus(ProcessInstanceStatus.FAILED.getValue());
            update.setUpdateOperator(tec.getOperator());
            starmapServiceFactory.getTaskProcessInstanceService().update(update);
        }

        // A stopped task stops the rest and marks the process STOPPED only under
        // STOP_ON_TASK_STOPPED; otherwise the process status is left as it is here.
        if (exeResult.getTaskExeStatus() == TaskExeStatus.STOPPED && processStrategy.getStrategyOnTaskStopped()
                == ProcessStrategy.StoppedStrategy.STOP_ON_TASK_STOPPED) {
            List<TaskInstance> unCompleteTaskInstances = listUnCompleteTaskInstance(tec.getTask().getProcessId(), processInstanceId);
            for (TaskInstance taskInstance : unCompleteTaskInstances) {
                starmapTaskExecutor.stop(taskInstance.getId(), "工作流执行失败，停止任务");
            }
            // 更新流程状态为停止
            TaskProcessInstance update = new TaskProcessInstance();
            update.setId(processInstanceId);
            update.setStatus(ProcessInstanceStatus.STOPPED.getValue());
            update.setUpdateOperator(tec.getOperator());
            starmapServiceFactory.getTaskProcessInstanceService().update(update);
        }
    }


}
