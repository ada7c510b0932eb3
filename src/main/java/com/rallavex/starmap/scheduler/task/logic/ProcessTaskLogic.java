/*
 * Drives a static workflow through pre-execution records held by the task context holder: one
 * record per task, with an executing flag, parameters and successor ids. storeTriggerMeta writes
 * these records when a process is triggered. shouldExecute then lets a task run only once no
 * predecessor record remains and its own record is not already marked executing, and it copies the
 * record's parameters into the context. Successors are read from the holder, and the process
 * counts as complete when the holder lists no task ids for the instance. handleProcessStatus
 * updates the process instance row and may stop running tasks on failure.
 */
package com.rallavex.starmap.scheduler.task.logic;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.TaskServiceAdapter;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTaskLogic extends BaseLogic {

    private final static Logger log = LoggerFactory.getLogger(ProcessTaskLogic.class);

    /**
     * Gives access to the task-instance and process-instance services used for status updates and
     * stop queries.
     */
    private final StarmapServiceFactory starmapServiceFactory;

    public ProcessTaskLogic(TaskContextHolder contextHolder, TaskServiceAdapter taskServiceAdapter) {
        super(contextHolder, taskServiceAdapter);
        starmapServiceFactory = getTaskServiceAdapter().getStarmapServiceFactory();
    }

    @Override
    public boolean shouldExecute(TaskExecutionContext tec) {
        // Predecessors are looked up for the first process instance only, so the id list must be
        // non-empty.
        List<Long> preTaskIds = getContextHolder().listPreTaskIds(tec.getProcessInstanceIds().get(0), tec.getTaskId(),
                ProcessTaskType.STATIC.name());

        // A task with no predecessors, such as a start task, goes straight to the claim check.
        if (CollectionUtils.isEmpty(preTaskIds)) {
            return checkProcessInstanceValid(tec);
        }

        List<TaskPreExecution> parentPreExecution = getContextHolder().listPreExecution(
                tec.getProcessInstanceIds().get(0), preTaskIds, ProcessTaskType.STATIC.name());

        // Predecessors are listed, but none of them still has a pre-execution record, so they
        // count as done and the task may be claimed.
        if (CollectionUtils.isEmpty(parentPreExecution)) {
            return checkProcessInstanceValid(tec);
        }

        if (CollectionUtils.isEmpty(tec.getProcessInstanceIds())) {
            return false;
        }

        // While the task waits, the parameters passed in by a finished predecessor are written to
        // this task's record, so they are present when the task is claimed later.
        if (Objects.nonNull(tec.getParams()) && !tec.getParams().isEmpty()) {
            // 更新静态工作流的执行参数
            updateTaskExecution(tec);
        }

        // Returning false leaves the task waiting for another trigger from a predecessor.
        log.info("pre task is not complete,wait trigger by task :{}", preTaskIds);
        return false;
    }

    /**
     * Claims the task for the first process instance: returns false when its record is gone or
     * already executing; otherwise it loads the record's parameters into the context and marks the
     * record executing under the context id.
     */
    public boolean checkProcessInstanceValid(TaskExecutionContext tec) {
        // Task 对应的流程实例
        Map<Long, TaskPreExecution> taskProcessExecutions = getContextHolder().mapTaskExecution(tec.getTaskId(),
                tec.getProcessInstanceIds(), ProcessTaskType.STATIC.name());
        // The map may hold several instances, but only the first id's record decides.
        TaskPreExecution taskPreExecution = taskProcessExecutions.get(tec.getProcessInstanceIds().get(0));

        //判断当前任务是否正在执行，正在执行则不允许再次执行
        if (Objects.isNull(taskPreExecution) || taskPreExecution.getIsExecuting() == 1) {
            return false;
        }
        // 为当前执行的任务设置 params
        tec.setParams(taskPreExecution.getParams());
        // 标记任务正在被执行
        getContextHolder().updateTaskExecutingProcess(tec.getTaskId(), tec.getProcessInstanceIds(), tec.getId());
        return true;
    }

    @Override
    public void afterExecute(TaskExecutionContext tec, ExecutionResult exeResult) {
        getContextHolder().removeContext(tec);
    }

    @Override
    public void storeTriggerMeta(Long processId, TaskExecutionParam execParam, List<Long> startTaskList,
            List<Pair<Long, Long>> taskRelList) {
        // Builds one record per task, with start parameters and successor lists derived from the
        // relation pairs.
        List<TaskPreExecution> taskPreExecutions = new ArrayList<>();
        Map<Long, List<Long>> postTaskMap = new HashMap<>();
        Map<Long, Long> preTaskMap = new HashMap<>();

        // Every task named as a start, predecessor or successor gets exactly one record, and the
        // set drops duplicates.
        Set<Long> taskSets = new HashSet<>(startTaskList);
        if (CollectionUtils.isNotEmpty(taskRelList)) {
            for (Pair<Long, Long> prePostPair : taskRelList) {
                taskSets.add(prePostPair.getFirst());
                taskSets.add(prePostPair.getSecond());
                // A task that appears as a successor is not a start task, so it is removed from
                // the caller's list, which is changed in place and must be modifiable.
                startTaskList.remove(prePostPair.getSecond());
                // 构建 preTask为key
                postTaskMap.computeIfAbsent(prePostPair.getFirst(), preTaskId -> new ArrayList<>()).add(
                        prePostPair.getSecond());
            }
        }

        // Example: start [1] with pairs (1,2), (1,3) and (2,4) gives records for tasks 1 to 4.
        // Task 1 gets execParam and posts [2,3], and task 2 gets posts [4]. Tasks 2 to 4 get empty
        // parameters, and tasks 3 and 4 get null posts.
        for (Long taskId : taskSets) {
            TaskPreExecution taskPreExecution = new TaskPreExecution();
            taskPreExecution.setTaskId(taskId);
            // 所有触发的任务都是 未执行中
            taskPreExecution.setIsExecuting((byte) 0);
            taskPreExecution.setGmtCreate(new Date());
            taskPreExecution.setProcessTaskType(ProcessTaskType.STATIC.name());
            taskPreExecution.setProcessId(processId);
            // 只有start列表中的参数才是有值的
            taskPreExecution.setParams(
                    startTaskList.contains(taskId) ? execParam : new TaskExecutionParam());
            // Tasks without successors have no entry in postTaskMap, so they get null here.
            taskPreExecution.setPostTaskIds(postTaskMap.get(taskId));
            taskPreExecutions.add(taskPreExecution);
        }
        // All records are saved in one call after the loop.
        getContextHolder().saveTaskPreExecution(taskPreExecutions);

    }

    @Override
    public void removeProcessMeta(Long processId) {
        getContextHolder().removeTaskPreExecution(processId);
    }

    @Override
    public List<Long> listPostTriggerTaskIds(TaskExecutionContext tec) {
        // Successors are the post ids stored in this task's record for the first process instance.
        return getContextHolder().listPostTaskIds(tec.getProcessInstanceIds().get(0), tec.getTaskId(),
                ProcessTaskType.STATIC.name());
    }

    @Override
    public boolean isProcessComplete(Long processInstanceId) {
        // Complete means the holder lists no task ids left for the instance.
        return listUnCompleteTaskId(processInstanceId).isEmpty();
    }

    private List<Long> listUnCompleteTaskId(Long processInstanceId) {
        return getContextHolder().listProcessTaskIds(processInstanceId);
    }

    @Override
    public void updateTaskExecution(TaskExecutionContext ctx) {
        // Parameters are stored against the first process instance only.
        Long processInstanceId = ctx.getProcessInstanceIds().get(0);
        getContextHolder().updateTaskPreExecutionParam(ctx.getTaskId(), processInstanceId, ctx.getParams());
    }

    @Override
    public void handleProcessStatus(StarmapTaskExecutor starmapTaskExecutor, Long processInstanceId, TaskExecutionContext tec, ExecutionResult exeResult) {
        // The process instance is marked FAILED before the strategy is read, so it is marked even
        // when the other tasks keep running.
        if (exeResult.getTaskExeStatus() == TaskExeStatus.FAILED) {
            // 更新流程状态为失败
            TaskProcessInstance update = new TaskProcessInstance();
            update.setId(processInstanceId);
            update.setStatus(ProcessInstanceStatus.FAILED.getValue());
            update.setUpdateOperator(tec.getOperator());
            starmapServiceFactory.getTaskProcessInstanceService().update(update);

            // getParams must be non-null; a missing entry for this instance falls back to a
            // default-constructed strategy.
            Map<String, Object> processParam = tec.getParams().getProcessParams().get(String.valueOf(processInstanceId));
            ProcessStrategy processStrategy = null;
            if (processParam == null) {
                processStrategy = new ProcessStrategy();
            } else {
                processStrategy = ProcessStrategy.parse(processParam.get(ProcessStrategy.PROCESS_STRATEGY));
            }
            
            // 根据工作流策略，停止流程下的任务
            if (processStrategy.getStrategyOnTaskFailed() == ProcessStrategy.FailedStrategy.STOP_ON_FAILED) {
                // Each listed task is stopped only if it has an EXECUTING instance in these
                // process instances; tasks that have not started are not matched by the query.
                List<Long> taskIds = listUnCompleteTaskId(processInstanceId);
                for (Long taskId : taskIds) {
                    stopByTaskAndProcess(starmapTaskExecutor, taskId, tec.getProcessInstanceIds(),
                            "工作流执行失败，停止任务");
                }
                // Tips: 这里需要删除工作流元信息
                removeProcessMeta(processInstanceId);
            }
        }


        // A stopped task only marks the process STOPPED; other tasks are not stopped here.
        if (exeResult.getTaskExeStatus() == TaskExeStatus.STOPPED) {
            // 更新流程状态为停止
            TaskProcessInstance update = new TaskProcessInstance();
            update.setId(processInstanceId);
            update.setStatus(ProcessInstanceStatus.STOPPED.getValue());
            update.setUpdateOperator(tec.getOperator());
            starmapServiceFactory.getTaskProcessInstanceService().update(update);
        }

    }

    private void stopByTaskAndProcess(StarmapTaskExecutor starmapTaskExecutor, Long taskId, List<Long> processInstanceIds, String reason) {
        // Without process instance ids there is nothing to match, so nothing is stopped.
        if (CollectionUtils.isEmpty(processInstanceIds)) {
            return;
        }
        Page<TaskInstance> instancePage = new Page<>();
        // One matching row is enough, because only the first record is stopped.
        instancePage.setSize(1);
        TaskInstanceQuery taskInstanceQuery = new TaskInstanceQuery();
        taskInstanceQuery.setTaskId(taskId);
        taskInstanceQuery.setStatus(TaskStatus.EXECUTING.getValue());
        // The ids are sorted numerically and joined with commas, so [12, 3] becomes "3,12"
        // whatever the input order.
        taskInstanceQuery.setProcessInstanceIds(processInstanceIds.stream().sorted().map(String::valueOf).collect(
                Collectors.joining(",")));
        instancePage = starmapServiceFactory.getTaskInstanceService().pageByQuery(instancePage, taskInstanceQuery);
        // No EXECUTING instance means the task is not running, so there is nothing to stop.
        if (CollectionUtils.isEmpty(instancePage.getRecords())) {
            return;
        }
        starmapTaskExecutor.stop(instancePage.getRecords().get(0).getId(), reason);
    }
}
