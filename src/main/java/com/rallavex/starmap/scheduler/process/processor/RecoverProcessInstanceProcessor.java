/*
 * Recovers a FAILED or STOPPED process instance by resetting its failed and stopped task instances
 * to INIT, setting the instance to EXECUTING, and publishing execution contexts for the recovered
 * tasks that the DAG reports as start nodes. Before any write it checks that the instance and its
 * process exist and that the instance status allows recovery. When parallel execution is
 * explicitly disabled, it also refuses if another instance of the same process is INIT or
 * EXECUTING. If no task needs recovery, the instance is marked COMPLETE instead. cancel stops the
 * still-active task instances and marks the instance STOPPED. setServiceFactory must run before
 * process or cancel, because both read the injected factory.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.process.CancelCommand;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.ServiceFactoryAware;
import com.rallavex.starmap.scheduler.process.command.RecoverProcessParam;
import com.rallavex.starmap.scheduler.task.DAGIterator;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.convert.TaskInstanceConverter;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;
import com.rallavex.starmap.service.po.TaskInstanceDO;
import com.rallavex.starmap.service.po.TaskProcessInstanceDO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecoverProcessInstanceProcessor extends BaseTaskProcessor implements ServiceFactoryAware,
    Processor<RecoverProcessParam> {

    /**
     * Null until setServiceFactory assigns it, so process, cancel and getLastExecutingProcess
     * throw a NullPointerException if they are called first.
     */
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public ProcessResult process(ProcessContext<RecoverProcessParam> processContext) {
        TaskProcessInstance processInstance = starmapServiceFactory.getTaskProcessInstanceService()
            .getById(processContext.getParam().getProcessInstanceId());
        if (Objects.isNull(processInstance)) {
            throw new RuntimeException("process instance is null");
        }
        // Only FAILED or STOPPED instances pass; every other status, including a null one, is
        // rejected before anything is written.
        boolean enableRecoverStatus = Objects.equals(processInstance.getStatus(), ProcessInstanceStatus.FAILED.getValue())
            || Objects.equals(processInstance.getStatus(), ProcessInstanceStatus.STOPPED.getValue());
        if (!enableRecoverStatus) {
            throw new RuntimeException("process instance can't recovered");
        }
        TaskProcess taskProcess = starmapServiceFactory.getTaskProcessService().getById(processInstance.getProcessId());
        if (Objects.isNull(taskProcess)) {
            throw new RuntimeException("process is null");
        }
        ProcessStrategy strategyConfig = taskProcess.getStrategyConfig();
        // Only an explicit Boolean.FALSE triggers the exclusivity check; a null or TRUE
        // enableParallel lets recovery run beside executing instances.
        if (Objects.equals(strategyConfig.getEnableParallel(), Boolean.FALSE)) {
            TaskProcessInstance lastExecutingProcessInstance = getLastExecutingProcess(processInstance.getProcessId());
            if (Objects.nonNull(lastExecutingProcessInstance)) {
                throw new RuntimeException("there already exist executing process instance :" + lastExecutingProcessInstance.getId());
            }
        }
        // All task instances of this process instance are loaded; all of their task ids become DAG
        // nodes, but only the failed or stopped ones are reset.
        List<TaskInstance> taskInstances = starmapServiceFactory.getTaskInstanceService()
            .listByProcessId(processInstance.getProcessId(), processInstance.getId());
        List<TaskInstance> preRecoverTasks = taskInstances.stream().filter(ti -> {
            return Objects.equals(ti.getStatus(), TaskStatus.FAILED.getValue())
                || Objects.equals(ti.getStatus(), TaskStatus.STOPPED.getValue());
        }).collect(Collectors.toList());
        // With no failed or stopped task there is nothing to rerun, so the instance is closed as
        // COMPLETE with an end time instead of being restarted.
        if (CollectionUtils.isEmpty(preRecoverTasks)) {
            TaskProcessInstance taskProcessInstance = new TaskProcessInstance();
            taskProcessInstance.setId(processInstance.getId());
            taskProcessInstance.setStatus(ProcessInstanceStatus.COMPLETE.getValue());
            taskProcessInstance.setEndTime(new Date());
            starmapServiceFactory.getTaskProcessInstanceService().update(taskProcessInstance);
            return new ProcessResult();
        }
        List<Task> tasks = starmapServiceFactory.getTaskService()
            .listTaskByIds(StreamUtils.toList(preRecoverTasks, TaskInstance::getTaskId));
        // Keyed by task id; it is used below to drop instances whose task is gone and later to
        // supply the Task and its type for each published context.
        Map<Long, Task> taskMap = StreamUtils.toMap(tasks, Task::getId);
        // Task instances whose task definition no longer exists are dropped here and keep their
        // FAILED or STOPPED status; with none left the instance can't be recovered.
        preRecoverTasks = preRecoverTasks.stream().filter(ti -> {
            if (taskMap.containsKey(ti.getTaskId())) {
                return true;
            }
            log.warn("task {} is deleted ,can be recovered", ti.getTaskId());
            return false;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(preRecoverTasks)) {
            throw new RuntimeException("process instance can't recovered, its failed or stopped tasks are deleted");
        }
        // invert the post-task edges into a map of task id -> its pre-task ids
        Map<Long, List<Long>> preTaskIdMap = new HashMap<>();
        // Only recovered tasks contribute edges, so the DAG orders just the rerun tasks; for
        // example, failed A with postTaskIds [B] yields B -> [A], while a successful task's
        // successors add nothing.
        for (TaskInstance taskInstance : preRecoverTasks) {
            List<Long> postTaskIds = taskInstance.getPostTaskIds();
            if (CollectionUtils.isNotEmpty(postTaskIds)) {
                for (Long postTaskId : postTaskIds) {
                    List<Long> preTaskIds = preTaskIdMap.computeIfAbsent(postTaskId, t -> new ArrayList<>());
                    preTaskIds.add(taskInstance.getTaskId());
                }
            }
        }
        DAGIterator dagIterator = new DAGIterator(StreamUtils.toList(taskInstances, TaskInstance::getTaskId), preTaskIdMap);
        // A fresh effectively final copy is needed for the transaction lambda, because
        // preRecoverTasks was reassigned by the filter above.
        List<TaskInstance> recoverToInit = new ArrayList<>(preRecoverTasks);
        try {
            // One timestamp is shared so that every reset task and the process instance get the
            // same start time.
            Date now = new Date();
            // The task resets and the switch to EXECUTING run in one transaction callback; its
            // return value of 1 is not used.
            starmapServiceFactory.getSessionFactory().useTransaction(session -> {
                for (TaskInstance preRecoverTask : recoverToInit) {
                    TaskInstanceDO updateTaskInstance = new TaskInstanceDO();
                    updateTaskInstance.setId(preRecoverTask.getId());
                    updateTaskInstance.setStatus(TaskStatus.INIT.getValue());
                    updateTaskInstance.setStartTime(now);
                    // Stored post-task ids are overwritten with what the DAG iterator reports for
                    // that task, not with the previously stored list.
                    updateTaskInstance.setPostTaskIds(
                        TaskInstanceConverter.INSTANCE.idsToString(dagIterator.getPostIds(preRecoverTask.getTaskId())));
                    // A selective update writes only the fields set on the DO (id, status, start
                    // time, post ids) and leaves the other columns as they are.
                    session.getTaskInstanceMapper().updateByPrimaryKeySelective(updateTaskInstance);
                }
                TaskProcessInstanceDO taskProcessInstance = new TaskProcessInstanceDO();
                taskProcessInstance.setId(processInstance.getId());
                taskProcessInstance.setStartTime(now);
                taskProcessInstance.setStatus(ProcessInstanceStatus.EXECUTING.getValue());
                session.getTaskProcessInstanceMapper().updateByPrimaryKeySelective(taskProcessInstance);
                return 1;
            });
        } catch (StarmapException e) {
            // The checked StarmapException is rethrown as a runtime StarmapRtException that keeps
            // its error code and message, so process needs no throws clause.
            throw new StarmapRtException(e.getErrorCode(), e.getMessage());
        }
        List<Long> startTaskIds = dagIterator.getStart();
        // Only recovered tasks that are also DAG start nodes are published here; the other
        // recovered tasks stay INIT and are not published by this method.
        List<TaskInstance> startTaskInstances =
            recoverToInit.stream().filter(ins -> startTaskIds.contains(ins.getTaskId())).collect(Collectors.toList());
        for (TaskInstance taskInstance : startTaskInstances) {
            TaskExecutionContext ctx = new TaskExecutionContext();
            Task task = taskMap.get(taskInstance.getTaskId());
            TaskExecutionParam execParam =
                JsonUtils.toObject(JsonUtils.toString(taskInstance.getParam()), TaskExecutionParam.class);
            ctx.setParams(execParam);
            ctx.setTaskId(taskInstance.getTaskId());
            ctx.setTaskType(task.getType());
            ctx.setTask(task);
            ctx.setOperator(processContext.getCommand().getOperator());
            // A single-element list ties the context to this one process instance.
            ctx.setProcessInstanceIds(CollectionUtils.singletonList(processInstance.getId()));
            ctx.setProcessTaskType(ProcessTaskType.PROCESS_STATIC);
            super.publish(ctx);
        }
        log.info("recover process {} task success ,task ids :{} ,start task ids:{}", processInstance.getId()
            , StreamUtils.toList(recoverToInit, TaskInstance::getTaskId), startTaskIds);
        return new ProcessResult();
    }

    /**
     * Queries INIT or EXECUTING instances of the process with a default Page, sorts that page's
     * records in place by gmtCreate ascending, and returns the earliest-created one, or null when
     * the page is empty.
     */
    private TaskProcessInstance getLastExecutingProcess(Long processId) {
        Page<TaskProcessInstance> page = new Page<>();
        ProcessInstanceQuery query = new ProcessInstanceQuery();
        query.setProcessId(processId);
        query.setInStatus(Arrays.asList(ProcessInstanceStatus.INIT.getValue(), ProcessInstanceStatus.EXECUTING.getValue()));
        Page<TaskProcessInstance> executingInstance = starmapServiceFactory.getTaskProcessInstanceService()
            .pageByQuery(page, query);
        if (CollectionUtils.isNotEmpty(executingInstance.getRecords())) {
            executingInstance.getRecords().sort(Comparator.comparing(TaskProcessInstance::getGmtCreate));
            return executingInstance.getRecords().get(0);
        }
        return null;
    }

    @Override
    public RecoverProcessParam parseParam(ProcessCommand command) {

        // Converts the command's JSON params into the recover parameters that process reads
        // through getParam.
        return JsonUtils.toObject(command.getParams(), RecoverProcessParam.class);
    }

    @Override
    public ProcessResult cancel(CancelCommand cancelCommand) {
        TaskProcessInstance processInstance = starmapServiceFactory.getTaskProcessInstanceService()
            .getById(cancelCommand.getProcessInstanceId());
        List<TaskInstance> taskInstances = starmapServiceFactory.getTaskInstanceService()
            .listByProcessId(processInstance.getProcessId(), processInstance.getId());
        // Only task instances in INIT, EXECUTING or PAUSED are sent a stop; tasks that are already
        // finished, failed or stopped are left alone.
        for (TaskInstance taskInstance : taskInstances) {
            if (Objects.equals(taskInstance.getStatus(), TaskStatus.INIT.getValue())
                || Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())
                || Objects.equals(taskInstance.getStatus(), TaskStatus.PAUSED.getValue())) {
                getStarmapScheduler().getTaskExecutor().stop(taskInstance.getId(), "process is stopped");
            }
        }
        // Partial update: id, STOPPED status and the cancelling operator are set, with no end
        // time.
        TaskProcessInstance stoppedTaskProcess = new TaskProcessInstance();
        stoppedTaskProcess.setId(cancelCommand.getProcessInstanceId());
        stoppedTaskProcess.setStatus(ProcessInstanceStatus.STOPPED.getValue());
        stoppedTaskProcess.setUpdateOperator(cancelCommand.getOperator());
        starmapServiceFactory.getTaskProcessInstanceService().update(stoppedTaskProcess);
        ProcessResult processResult = new ProcessResult();
        processResult.setSuccess(true);
        return processResult;
    }

    @Override
    public void setServiceFactory(StarmapServiceFactory starmapServiceFactory) {
        this.starmapServiceFactory = starmapServiceFactory;
    }
}
