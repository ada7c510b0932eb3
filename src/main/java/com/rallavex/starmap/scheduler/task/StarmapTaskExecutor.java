/*
 * Runs scheduled tasks through processors registered per task type, and turns each outcome into a
 * stored task instance, interceptor callbacks and follow-up work. execute resolves the task and
 * processor, checks reentry and whether to run, records an EXECUTING instance and calls the
 * processor through the interceptor chain. handleTaskExecution then routes the result by status to
 * the success, failure, discard, stop or hang-up path. Each final path saves the instance and
 * fires onComplete, then afterTaskExecute runs the processor's after hook, publishes post tasks
 * and updates process status. A hung-up task stays in the context holder and is polled through
 * checkComplete, which feeds its result back through complete; stop and retryExecute rebuild or
 * reload a context and join the same paths.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.core.model.TriggerPostStrategyEnum;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.interceptor.InterceptorChainInvoker;
import com.rallavex.starmap.scheduler.interceptor.InterceptorFactory;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;
import com.rallavex.starmap.service.TaskServiceAdapter;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.config.TaskProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-run state apart from the processor registry; each run's state lives in the
 * TaskExecutionContext passed through every method and in the instance records saved through the
 * service factory.
 */
public class StarmapTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(StarmapTaskExecutor.class);

    /**
     * Maps a task type string to its single processor. addTaskProcessor fills it, and the first
     * processor registered for a type keeps it.
     */
    private final Map<String, TaskProcessor> taskProcessors = new ConcurrentHashMap<>();

    private final TaskServiceAdapter taskServiceAdapter;

    private final StarmapServiceFactory starmapServiceFactory;

    private final TaskPublisher taskPublisher;

    private final InterceptorFactory interceptorFactory;

    private final TaskContextFactory taskContextFactory;

    private final TaskProperties taskProperties;

    /**
     * Built from taskProperties in the constructor. It is asked per task for the retry count,
     * retry delay and stop threshold that the failure and hang-up paths use.
     */
    private final TaskStrategyProperties taskStrategyProperties;

    /**
     * Takes every collaborator except the interceptor factory from the scheduler, so the scheduler
     * must already have its adapter, service factory, publisher, context factory and config set
     * when this is built.
     */
    public StarmapTaskExecutor(StarmapScheduler scheduler, InterceptorFactory interceptorFactory) {
        this.taskServiceAdapter = scheduler.getTaskServiceAdapter();
        this.starmapServiceFactory = scheduler.getServiceFactory();
        this.taskPublisher = scheduler.getTaskPublisher();
        this.taskContextFactory = scheduler.getTaskContextFactory();
        this.taskProperties = scheduler.getStarmapConfig().getTaskProperties();
        this.interceptorFactory = interceptorFactory;
        this.taskStrategyProperties = new TaskStrategyProperties(taskProperties);
    }

    public InterceptorFactory getInterceptorFactory() {
        return this.interceptorFactory;
    }

    /**
     * Synchronized so two concurrent registrations can't both pass the containsKey check for the
     * same type. A processor with no types is rejected whole. One whose types partly clash is
     * still registered for the free ones: types {a,b} with a already taken registers only b.
     */
    public synchronized void addTaskProcessor(TaskProcessor processor) {
        Set<String> taskTypes = processor.supportTaskType();
        if (CollectionUtils.isEmpty(taskTypes)) {
            log.warn("invalid taskProcessor:{}", processor.getClass());
            return;
        }

        for (String taskType : taskTypes) {
            if (taskProcessors.containsKey(taskType)) {
                log.error("taskType :{}  processor already exist ,{} is not allowed 。", taskType, processor.getClass());
                continue;
            }
            this.taskProcessors.put(taskType, processor);
        }
    }

    /**
     * The null guard is needed because ConcurrentHashMap rejects null keys and get(null) would
     * throw NullPointerException. A null or unregistered type yields null, which every caller
     * treats as no processor.
     */
    private TaskProcessor getProcessorByType(String taskType) {
        if (Objects.isNull(taskType)) {
            return null;
        }
        return this.taskProcessors.get(taskType);
    }

    /**
     * Either schedules another attempt or records the final failure. A missing instance is created
     * first, so a failure before any instance exists (no processor, or an error in shouldExecute)
     * still gets a FAILED record.
     */
    private void onTaskFail(TaskExecutionContext tec, ExecutionResult exeResult, TaskProcessor taskProcessor) {
        TaskInstance instance = tec.getTaskInstance();
        if (Objects.isNull(instance)) {
            instance = initTaskInstance(tec);
        }
        int retryTimes = taskStrategyProperties.getRetryTimes(tec.getTask());
        // 失败重试
        if (Objects.nonNull(taskProcessor) && tec.getTaskInstance().getRetryCnt() < retryTimes) {
            int retryDelaySeconds = taskStrategyProperties.getRetryDelaySecond(tec.getTask());
            // A delay of zero or less retries at once on this thread, recursing through
            // handleTaskExecution; a positive delay hands the context to the publisher instead.
            if (retryDelaySeconds <= 0) {
                retryExecuteProcessor(taskProcessor, tec);
            } else {
                taskPublisher.publishDelayRetryTask(tec, retryDelaySeconds);
            }
            return;
        }
        // Final failure: status, end time and operators are set on the same instance object the
        // context holds, so the save below writes them.
        instance.setResult(exeResult.toResult());
        instance.setStatus(TaskStatus.FAILED.getValue());
        instance.setEndTime(new Date());
        instance.setUpdateOperator(tec.getOperator());
        instance.setCreateOperator(tec.getOperator());
        log.info("task fail:{} ,cost:{} ms", JsonUtils.toString(exeResult.toResult()),
                DateUtils.millisBetween(tec.getTaskInstance().getStartTime(), tec.getTaskInstance().getEndTime()));
        if (Objects.nonNull(exeResult.getThrowable())) {
            log.info("task fail error: {}", StringUtils.stackTraceToString(exeResult.getThrowable()));
        }
        // onComplete fires before the save, and afterTaskExecute runs only after the instance is
        // stored; the success, discard and stop paths keep the same order.
        interceptorFactory.interceptorChain().onComplete(tec, exeResult);
        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(tec.getTaskInstance());
        afterTaskExecute(tec, taskProcessor, exeResult);
    }

    /**
     * Unlike onTaskFail, this does not create a missing instance, so it relies on the context
     * already holding one.
     */
    private void onTaskSuccess(TaskExecutionContext tec, ExecutionResult exeResult, TaskProcessor taskProcessor) {
        TaskInstance instance = tec.getTaskInstance();
        instance.setResult(exeResult.toResult());
        instance.setStatus(TaskStatus.SUCCESS.getValue());
        instance.setEndTime(new Date());
        instance.setCreateOperator(tec.getOperator());
        instance.setUpdateOperator(tec.getOperator());
        // The cost runs from the start time set by initTaskInstance to the end time just set.
        log.info("task success:{} ,cost :{} ms", JsonUtils.toString(exeResult),
                DateUtils.millisBetween(tec.getTaskInstance().getStartTime(), tec.getTaskInstance().getEndTime()));
        interceptorFactory.interceptorChain().onComplete(tec, exeResult);
        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(instance);
        afterTaskExecute(tec, taskProcessor, exeResult);
    }

    /**
     * Same order as the success path, with DISCARD status. A discard is never retried and, per
     * needTriggerPostTask, never starts post tasks.
     */
    private void onTaskDiscard(TaskExecutionContext tec, ExecutionResult exeResult, TaskProcessor taskProcessor) {
        TaskInstance instance = tec.getTaskInstance();
        instance.setResult(exeResult.toResult());
        instance.setStatus(TaskStatus.DISCARD.getValue());
        instance.setEndTime(new Date());
        instance.setUpdateOperator(tec.getOperator());
        instance.setCreateOperator(tec.getOperator());
        log.info("task discard:{} ,task cost:{} ms", JsonUtils.toString(exeResult),
                DateUtils.millisBetween(tec.getTaskInstance().getStartTime(), tec.getTaskInstance().getEndTime()));
        interceptorFactory.interceptorChain().onComplete(tec, exeResult);
        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(tec.getTaskInstance());
        afterTaskExecute(tec, taskProcessor, exeResult);
    }

    /**
     * Called from the HANG_UP branch only after the context is confirmed still held.
     */
    private void saveTaskInstanceOnHungUp(TaskExecutionContext tec, ExecutionResult exeResult) {
        TaskInstance updateInstance = new TaskInstance();
        updateInstance.setId(tec.getTaskInstance().getId());
        updateInstance.setResult(exeResult.toResult());
        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(updateInstance);
    }

    /**
     * Runs after every final outcome. A failing after hook is logged and swallowed, so
     * interceptors, post tasks and process status still proceed. Post contexts are built before
     * logic.afterExecute and published only after it, so they reflect the state seen before
     * afterExecute runs and are not sent until it has finished.
     */
    private void afterTaskExecute(TaskExecutionContext tec, TaskProcessor taskProcessor, ExecutionResult exeResult) {
        if (Objects.nonNull(taskProcessor)) {
            try {
                taskProcessor.after(tec, exeResult);
            } catch (Exception e) {
                log.error("execute taskId:{}, {}.after failed", tec.getTaskId(), taskProcessor.getClass());
                log.error("error:", e);
            }
        }
        interceptorFactory.interceptorChain().onAfter(tec, exeResult);
        List<TaskExecutionContext> taskExecutionContexts = null;
        // Both checks read the result status and the task strategy. While these stay unchanged the
        // checks agree, so taskExecutionContexts is set whenever triggerPostTask is reached.
        if (needTriggerPostTask(tec, exeResult)) {
            taskExecutionContexts = preparePostTaskExecution(tec);
        }

        BaseLogic logic = taskContextFactory.getLogic(tec.getProcessTaskType());
        logic.afterExecute(tec, exeResult);
        if (needTriggerPostTask(tec, exeResult)) {
            triggerPostTask(taskExecutionContexts);
        }
        // Each process instance the task belongs to is evaluated separately, so a task shared by
        // two process instances updates both.
        for (Long processInstanceId : tec.getProcessInstanceIds()) {
            computeProcessStatus(processInstanceId, tec, exeResult);
        }
    }

    private void computeProcessStatus(Long processInstanceId, TaskExecutionContext tec, ExecutionResult exeResult) {
        BaseLogic logic = taskContextFactory.getLogic(tec.getProcessTaskType());
        // On success, or on a failure or stop whose strategy continues with the post tasks, the
        // process is marked COMPLETE only when the logic says every part is done. Other results
        // are left to the logic, which gets this executor to act on.
        if (exeResult.getTaskExeStatus() == TaskExeStatus.SUCCESS || needTriggerPostTask(tec, exeResult)) {
            if (logic.isProcessComplete(processInstanceId)) {
                log.info("process instance :{} is complete", processInstanceId);
                TaskProcessInstance update = new TaskProcessInstance();
                update.setId(processInstanceId);
                update.setStatus(ProcessInstanceStatus.COMPLETE.getValue());
                update.setUpdateOperator(tec.getOperator());
                starmapServiceFactory.getTaskProcessInstanceService().update(update);
            }

        } else {
            logic.handleProcessStatus(this, processInstanceId, tec, exeResult);
        }
    }

    /**
     * Decides whether a result lets downstream tasks run. A FAILED result whose strategy list
     * holds FAILED_CONTINUE returns true. The same result with only STOPPED_CONTINUE returns
     * false. HANG_UP or DISCARDED returns false whatever the strategy.
     */
    private boolean needTriggerPostTask(TaskExecutionContext tec, ExecutionResult exeResult) {
        // 执行成功，需要触发后续任务
        if (Objects.equals(exeResult.getTaskExeStatus(), TaskExeStatus.SUCCESS)) {
            return true;
        }

        // Without a task there is no strategy to consult, so only success can trigger post tasks.
        if (Objects.isNull(tec.getTask())) {
            return false;
        }

        // 根据策略判断是否需要触发后续任务
        List<TriggerPostStrategyEnum> triggerPostStrategy = Optional.ofNullable(tec.getTask().getStrategyConfig())
                .map(StrategyConfig::getTriggerPostStrategy)
                .orElse(null);
        if (CollectionUtils.isEmpty(triggerPostStrategy)) {
            return false;
        }

        // 失败并且配置成失败继续
        if (Objects.equals(exeResult.getTaskExeStatus(), TaskExeStatus.FAILED)
                && triggerPostStrategy.contains(TriggerPostStrategyEnum.FAILED_CONTINUE)) {
            return true;
        }

        if (Objects.equals(exeResult.getTaskExeStatus(), TaskExeStatus.STOPPED)
                && triggerPostStrategy.contains(TriggerPostStrategyEnum.STOPPED_CONTINUE)) {
            return true;
        }

        return false;
    }

    /**
     * Handles a HANG_UP result. The logic's context holder entry marks a hung-up task as live, and
     * a missing entry is treated as a deleted context that stops the task.
     */
    private void hangupAndPublishCallbackTask(TaskExecutionContext tec, ExecutionResult exeResult) {
        BaseLogic logic = taskContextFactory.getLogic(tec.getProcessTaskType());

        if (logic.getContextHolder().getContext(tec.getId()) == null) {
            exeResult.setErrorMsg("task is stopped ,because of execution context deleted");
            TaskInstance taskInstance = starmapServiceFactory.getTaskInstanceService().getById(tec.getTaskInstance().getId());
            // The instance is reloaded from storage and stopped only if it is still EXECUTING, so
            // one already finished or stopped is not stopped a second time.
            if (Objects.nonNull(taskInstance) && Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())) {
                stopInstance(tec, exeResult);
            }
        } else {
            // 是否超过了停止的时间周期
            Date startTime = tec.getTaskInstance().getStartTime();
            long stopThresholdSecond = taskStrategyProperties.getStopThresholdSecond(tec.getTask());
            // A threshold of zero or less disables the timeout. With a threshold of 600, a start
            // 601 seconds ago stops the task; at exactly 600 seconds it is hung up again, because
            // the comparison is strict.
            if (stopThresholdSecond > 0 && DateUtils.secondsBetween(startTime, DateUtils.now()) > stopThresholdSecond) {
                exeResult.setErrorMsg("task is stopped ,execution time out");
                stopInstance(tec, exeResult);
                return;
            }

            // 挂起并延迟发起轮训回调
            interceptorFactory.interceptorChain().onHangUp(tec);
            // Saving the context again keeps the holder entry that the HANG_UP branch checks after
            // this method returns.
            logic.getContextHolder().saveContext(tec.getId(), tec);
            // 如果需要重新发起回调
            if (Objects.equals(exeResult.getShouldCallback(), true)) {
                publishCallbackTask(tec, exeResult.getDelaySeconds());
            }
        }
    }

    /**
     * Shared by the timeout, deleted-context, STOPPED-result and external stop paths. The result
     * is forced to STOPPED before the after hooks, so needTriggerPostTask checks the
     * STOPPED_CONTINUE strategy.
     */
    private void stopInstance(TaskExecutionContext tec, ExecutionResult exeResult) {
        if (Objects.isNull(tec.getTaskInstance())) {
            log.error("task instance is null:{}", tec);
            return;
        }
        exeResult.setTaskExeStatus(TaskExeStatus.STOPPED);
        TaskProcessor taskProcessor = getProcessorByType(tec.getTaskType());
        if (Objects.nonNull(taskProcessor)) {
            try {
                ExecutionResult stopResult = taskProcessor.stop(tec);
                if (Objects.nonNull(stopResult)) {
                    exeResult.setResult(stopResult.getResult());
                    // The processor's stop message is appended after a comma: messages A and B
                    // become A,B.
                    exeResult.setErrorMsg(exeResult.getErrorMsg() + "," + stopResult.getErrorMsg());
                }
            } catch (Exception e) {
                log.error("execute taskId:{}, {}.stop failed", tec.getTaskId(), taskProcessor.getClass());
                log.error("error:", e);
                exeResult.setThrowable(e);
            }
        } else {
            log.error("no processor execute this task：{}", tec);
        }

        // A new record carries only the fields to change. The start time is filled only when the
        // original had none, so an instance that never started still gets one.
        TaskInstance instance = new TaskInstance();
        instance.setId(tec.getTaskInstance().getId());
        instance.setStatus(TaskStatus.STOPPED.getValue());
        if (tec.getTaskInstance().getStartTime() == null) {
            instance.setStartTime(new Date());
        }
        instance.setEndTime(new Date());
        instance.setCreateOperator(tec.getOperator());
        instance.setResult(exeResult.toResult());
        instance.setUpdateOperator(tec.getOperator());
        interceptorFactory.interceptorChain().onComplete(tec, exeResult);
        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(instance);
        // The processor may be null here; afterTaskExecute then skips the after call but still
        // runs interceptors, post tasks and process status.
        afterTaskExecute(tec, taskProcessor, exeResult);
    }

    /**
     * 延迟多久发起回调
     *
     * @param tec
     * @param delaySeconds
     */
    private void publishCallbackTask(TaskExecutionContext tec, Long delaySeconds) {
        // The check time is stamped before publishing, so the context handed to the publisher
        // carries the time the poll was scheduled.
        tec.setLastCheckTime(new Date());
        taskPublisher.publishCallbackTask(tec, delaySeconds);
    }

    /**
     * 触发下游任务
     *
     * @param postTaskExecutions
     */
    private void triggerPostTask(List<TaskExecutionContext> postTaskExecutions) {
        // A null or empty list publishes nothing. Otherwise each post context is published
        // separately, in the order the logic listed the ids.
        if (CollectionUtils.isNotEmpty(postTaskExecutions)) {
            for (TaskExecutionContext postTaskExecution : postTaskExecutions) {
                taskPublisher.publishTask(postTaskExecution);
            }
        }
    }

    /**
     * Builds one context per downstream id reported by the logic. Each copies the process instance
     * ids, process task type and operator. Its params merge the current run's process params with
     * its deliver params, the latter as plain params. No context id is set; execute assigns a
     * random UUID to a context without one.
     */
    private List<TaskExecutionContext> preparePostTaskExecution(TaskExecutionContext tec) {
        BaseLogic logic = taskContextFactory.getLogic(tec.getProcessTaskType());
        List<Long> postTaskIds = logic.listPostTriggerTaskIds(tec);
        List<TaskExecutionContext> postTaskExecutions = new ArrayList<>();
        for (Long postTaskId : postTaskIds) {
            TaskExecutionContext post = new TaskExecutionContext();
            post.setTaskId(postTaskId);
            post.setProcessInstanceIds(tec.getProcessInstanceIds());
            post.setProcessTaskType(tec.getProcessTaskType());

            TaskExecutionParam deliverParams = new TaskExecutionParam();
            deliverParams.addProcessParams(tec.getParams().getProcessParams());
            deliverParams.addParams(tec.getDeliverParams());
            post.setParams(deliverParams);
            post.setOperator(tec.getOperator());
            // The logic may adjust each post context before it is collected.
            logic.updateTaskExecution(post);
            postTaskExecutions.add(post);
        }
        return postTaskExecutions;
    }

    /**
     * Entry point for running a task from a context. It returns noExecuted when the task is
     * missing, when a sequential run is already active, when the logic or the interceptor chain
     * declines, or when an instance for the same task and process ids has left INIT. Other
     * outcomes go through the status paths, and the processor's result is returned.
     */
    public ExecutionResult execute(TaskExecutionContext tec) {

        Task task = getTaskById(tec);
        if (Objects.isNull(task)) {
            log.error("task not exist:{}", tec.getTaskId());
            return ExecutionResult.noExecuted().errorMsg("task not exist").build();
        }
        if (Objects.isNull(tec.getId())) {
            // The id keys the context holder and becomes the instance's ctxId, so it must be fixed
            // before anything is saved.
            tec.setId(UUID.randomUUID().toString());
        }
        tec.setTask(task);
        tec.setTaskType(task.getType());

        TaskProcessor taskProcessor = getProcessorByType(tec.getTaskType());
        // The logic is chosen by the process task type and supplies the reentry check,
        // shouldExecute and the context holder used below.
        BaseLogic logic = taskContextFactory.getLogic(tec.getProcessTaskType());
        ExecutionResult exeResult;
        if (Objects.isNull(taskProcessor)) {
            log.error("no processor to this task：{}", tec);
            exeResult = ExecutionResult.failed().errorMsg("no processor to this task").build();
            // With no processor, a FAILED instance is written with no retry, since a retry needs a
            // processor.
            onTaskFail(tec, exeResult, null);
            return exeResult;
        }
        boolean isParallel = false;
        try {

            // A parallel run uses its own context id as its parallel number. A sequential run
            // shares a constant one and must win checkAndSetRunning; otherwise it is republished
            // as a delayed task and skipped now.
            isParallel = taskProcessor.parallel(tec);
            if (isParallel) {
                tec.setParallelNo(tec.getId());
                log.info("execute parallel task id:{} , tec :{} ", tec.getTaskId(), JsonUtils.toString(tec));
            } else {
                tec.setParallelNo("PARALLEL_NO");
                if (!reentryCheckAndSetRunning(logic, tec)) {
                    taskPublisher.publishDelayTask(tec);
                    log.info("execute sync task id:{} just running, execute later ,tec:{}", tec.getTaskId(), JsonUtils.toString(tec));
                    return ExecutionResult.noExecuted().errorMsg("execute later").build();
                }
                log.info("execute sync task id:{} , task process ids :{} , param:{} ", tec.getTaskId(), tec.getProcessInstanceIds(), tec.getParams());
            }

            boolean shouldExecute = logic.shouldExecute(tec);
            if (!shouldExecute) {
                // Only sequential runs went through checkAndSetRunning, so only they roll the
                // holder back on each early return.
                if (!isParallel) {
                    logic.getContextHolder().rollbackContext(tec);
                }
                return ExecutionResult.noExecuted().errorMsg("should not execute").build();
            }
        } catch (Throwable e) {
            // Errors raised by parallel, the reentry check or shouldExecute are recorded as a
            // failure without a processor, so they are never retried.
            log.error("check shouldExecute", e);
            exeResult = ExecutionResult.failed().errorMsg(e.getMessage()).build();
            onTaskFail(tec, exeResult, null);
            return exeResult;
        }
        TaskInstance executedTask = starmapServiceFactory.getTaskInstanceService().getByTaskIdAndProcessIds(tec.getTaskId(),
                tec.getProcessInstanceIds());
        // An existing instance in INIT is reused and moved to EXECUTING. Any other stored status
        // means this task already ran for these process ids, so a second delivery of the same
        // context does nothing.
        if (executedTask != null && executedTask.getStatus() != TaskStatus.INIT.getValue()) {
            log.warn("task: {}, processIds:{}, context has been executed ,instance id is: {}", tec.getTaskId(),
                    executedTask.getProcessInstanceIds(),
                    executedTask.getId());
            if (!isParallel) {
                logic.getContextHolder().rollbackContext(tec);
            }
            return ExecutionResult.noExecuted().errorMsg("task context has been executed,instance id is:" + executedTask.getId()).build();
        }
        // 生成任务执行记录
        tec.setTaskInstance(executedTask);
        // Creates the instance or refreshes the reused one; it is not saved until executeProcessor
        // runs.
        TaskInstance instance = initTaskInstance(tec);
        try {
            instance.setParam(tec.getParams().toMap());
            instance.setProcessInstanceIds(tec.getProcessInstanceIds());

            // 拦截器前置方法
            boolean isExecute = interceptorFactory.interceptorChain().beforeExecute(tec);
            if (!isExecute) {
                log.info("interceptor beforeExecute return false,no need to execute task");
                if (!isParallel) {
                    logic.getContextHolder().rollbackContext(tec);
                }
                return ExecutionResult.noExecuted().errorMsg("before execute return false").build();
            }

            // 初始化任务
            taskProcessor.init(tec);

            // 执行任务
            exeResult = executeProcessor(taskProcessor, tec);
        } catch (Throwable e) {
            // Throwables from the chain, from init or from the processor become a FAILED result,
            // which takes the normal failure path and may be retried.
            exeResult = ExecutionResult.builder().throwable(e).taskExeStatus(TaskExeStatus.FAILED).errorMsg(e.getMessage())
                    .build();
        }

        instance.setCreateOperator(tec.getOperator());
        instance.setUpdateOperator(tec.getOperator());
        // Every result the processor returned is routed, including HANG_UP, which leaves the
        // instance running.
        handleTaskExecution(taskProcessor, tec, exeResult);
        return exeResult;
    }

    /**
     * Stamps the check time on the context before the logic tests it and marks it running.
     */
    private boolean reentryCheckAndSetRunning(BaseLogic logic, TaskExecutionContext tec) {
        tec.setLastCheckTime(new Date());
        return logic.checkAndSetRunning(tec);
    }

    /**
     * Needs tec.getTask() set. With no instance on the context, it creates a first-attempt
     * instance with retry count 1. In every case it then sets EXECUTING, a fresh start time, and
     * the context's id, task, tenant, workspace, params and process ids. A reused INIT instance
     * therefore keeps its id and retry count but gets a new start time.
     */
    private TaskInstance initTaskInstance(TaskExecutionContext tec) {
        TaskInstance instance = tec.getTaskInstance();
        if (Objects.isNull(instance)) {
            instance = new TaskInstance();
            instance.setStartTime(DateUtils.now());
            instance.setRetryCnt(1);
            instance.setCreateOperator(tec.getOperator());
            instance.setUpdateOperator(tec.getOperator());
            instance.setGmtCreate(new Date());
            instance.setGmtUpdate(new Date());
            tec.setTaskInstance(instance);
        }
        instance.setCtxId(tec.getId());
        instance.setTaskId(tec.getTaskId());
        instance.setTenantId(tec.getTask().getTenantId());
        instance.setWorkspaceId(tec.getTask().getWorkspaceId());
        instance.setStatus(TaskStatus.EXECUTING.getValue());
        instance.setStartTime(new Date());
        instance.setParam(tec.getParams().toMap());
        instance.setProcessInstanceIds(tec.getProcessInstanceIds());
        return instance;
    }

    /**
     * Runs one more attempt on the stored instance. The retry count is raised before init, so the
     * log and the next onTaskFail check see the new count. Exceptions become a FAILED result
     * routed like any other, which can lead to further retries until the limit.
     */
    private void retryExecuteProcessor(TaskProcessor taskProcessor, TaskExecutionContext tec) {
        ExecutionResult exeResult;
        TaskInstance instance = tec.getTaskInstance();
        try {
            tec.getTaskInstance().setRetryCnt(tec.getTaskInstance().getRetryCnt() + 1);
            taskProcessor.init(tec);
            log.info("retry task :{}, instance: {} for :{}th", tec.getTaskId(), tec.getTaskInstance().getId(), tec.getTaskInstance().getRetryCnt());
            exeResult = executeProcessor(taskProcessor, tec);
        } catch (Exception e) {
            exeResult = ExecutionResult.builder().throwable(e).taskExeStatus(TaskExeStatus.FAILED).errorMsg(e.getMessage()).build();
        }
        instance.setCreateOperator(tec.getOperator());
        instance.setUpdateOperator(tec.getOperator());
        handleTaskExecution(taskProcessor, tec, exeResult);
    }

    /**
     * Saves the instance before running so it has an id, and copies that id into the context,
     * where retryExecute and checkComplete use it to reload the instance. The context is then
     * stored in the factory's holder.
     */
    private ExecutionResult executeProcessor(TaskProcessor taskProcessor, TaskExecutionContext tec) {

        starmapServiceFactory.getTaskInstanceService().saveOrUpdate(tec.getTaskInstance());
        tec.setTaskInstanceId(tec.getTaskInstance().getId());

        tec.setLastCheckTime(new Date());
        taskContextFactory.getHolder().saveContext(tec.getId(), tec);

        Boolean muteExecute = Optional.ofNullable(tec.getTask().getStrategyConfig())
                .map(StrategyConfig::getScheduleExeMute).orElse(false);
        // With the task's mute flag on, the processor is not called and the run reports success,
        // so post tasks still trigger. A missing strategy or flag counts as off.
        if (muteExecute) {
            return ExecutionResult.success().errorMsg("mute executed").build();
        } else {
            return interceptorFactory.interceptorChain().execute(new InterceptorChainInvoker(taskProcessor::execute), tec);
        }
    }

    /**
     * Public re-entry for a result produced outside execute, such as by checkComplete. Without a
     * processor, the given result is replaced by a failure, which cannot be retried.
     */
    public void complete(TaskExecutionContext tec, ExecutionResult exeResult) {
        TaskProcessor taskProcessor = getProcessorByType(tec.getTaskType());
        if (Objects.isNull(taskProcessor)) {
            log.error("no processor execute this task：{}", tec);
            exeResult = ExecutionResult.failed().errorMsg("no processor execute this task").build();
        }
        handleTaskExecution(taskProcessor, tec, exeResult);
    }

    private void handleTaskExecution(TaskProcessor taskProcessor, TaskExecutionContext tec, ExecutionResult exeResult) {
        // Statuses not listed fall to default and do nothing, leaving the instance as stored.
        switch (exeResult.getTaskExeStatus()) {
            case SUCCESS:
                onTaskSuccess(tec, exeResult, taskProcessor);
                break;
            case FAILED:
                onTaskFail(tec, exeResult, taskProcessor);
                break;
            case HANG_UP:
                log.info("task instance:{} ;  result：{} ; is running ....", tec.getTaskInstance().getId(), exeResult);
                // The result is copied onto the context's instance only when it carries data, so a
                // poll without data does not overwrite earlier data.
                TaskInstanceResult taskInstanceResult = exeResult.toResult();
                if (Objects.nonNull(taskInstanceResult.getData())) {
                    tec.getTaskInstance().setResult(taskInstanceResult);
                }
                hangupAndPublishCallbackTask(tec, exeResult);
                // Only a context still held after hangupAndPublishCallbackTask was hung up; a stopped
                // or finished instance keeps its stored result. This writes a new record holding only
                // the id and the hang-up result.
                if (Objects.nonNull(taskContextFactory.getLogic(tec.getProcessTaskType()).getContextHolder()
                        .getContext(tec.getId()))) {
                    saveTaskInstanceOnHungUp(tec, exeResult);
                }
                break;
            case DISCARDED:
                onTaskDiscard(tec, exeResult, taskProcessor);
                break;
            case STOPPED:
                stopInstance(tec, exeResult);
                break;
            default:
                break;
        }
    }

    /**
     * Entry for a delayed retry. When the context holds only ids, it fills in the task and
     * instance from storage, then runs one attempt. The processor is found by the context's
     * existing task type, which this method does not derive from the task.
     */
    public void retryExecute(TaskExecutionContext tec) {
        if (Objects.isNull(tec.getTask())) {
            tec.setTask(taskServiceAdapter.getById(tec.getTaskId()));
        }

        if (Objects.isNull(tec.getTaskInstance()) && Objects.nonNull(tec.getTaskInstanceId())) {
            tec.setTaskInstance(starmapServiceFactory.getTaskInstanceService().getById(tec.getTaskInstanceId()));
        }
        TaskProcessor taskProcessor = getProcessorByType(tec.getTaskType());
        if (Objects.isNull(taskProcessor)) {
            log.error("no processor execute this task：{}", tec);
        } else {
            if (Objects.isNull(tec.getTaskInstance())) {
                log.error("this context has no task instance");
            } else {
                retryExecuteProcessor(taskProcessor, tec);
            }
        }
    }

    /**
     * Polls a hung-up task by context id, and a missing context returns noExecuted without
     * touching storage. The processor's answer is routed through complete, so a further HANG_UP
     * keeps the task hung up and can publish the next callback, while any other status ends it.
     */
    public ExecutionResult checkComplete(String contextId) {
        TaskContextHolder holder = taskContextFactory.getHolder();
        TaskExecutionContext tec = holder.getContext(contextId);
        if (Objects.isNull(tec)) {
            log.info("task context:{} not exist,it may be end or stopped", contextId);
            return ExecutionResult.noExecuted().build();
        }

        // A context taken from the holder may carry only ids, so the task and instance are
        // reloaded when absent.
        if (Objects.isNull(tec.getTask())) {
            tec.setTask(taskServiceAdapter.getById(tec.getTaskId()));
        }

        if (Objects.isNull(tec.getTaskInstance()) && Objects.nonNull(tec.getTaskInstanceId())) {
            tec.setTaskInstance(starmapServiceFactory.getTaskInstanceService().getById(tec.getTaskInstanceId()));
        }

        tec.setLastCheckTime(new Date());
        ExecutionResult exeResult;
        try {
            TaskProcessor taskProcessor = getProcessorByType(tec.getTaskType());
            if (Objects.isNull(taskProcessor)) {
                log.error("no processor execute this task：{}", tec);
                exeResult = ExecutionResult.failed().errorMsg("no processor execute this task").build();
            } else {
                // Without an instance nothing is recorded, and the method returns without calling
                // complete.
                if (Objects.isNull(tec.getTaskInstance())) {
                    log.error("this context has no task instance");
                    return ExecutionResult.noExecuted().build();
                } else {
                    interceptorFactory.interceptorChain().onCallBack(tec);
                    exeResult = taskProcessor.checkComplete(tec);
                }
            }
        } catch (Exception e) {
            // Exceptions from onCallBack or checkComplete become a failure that complete routes to
            // onTaskFail, where it may be retried.
            exeResult = ExecutionResult.failed().throwable(e).errorMsg(e.getMessage()).build();
        }
        complete(tec, exeResult);
        return exeResult;
    }

    /**
     * Stops an instance from outside. Only an EXECUTING, PAUSED or INIT instance can be stopped; a
     * missing id or any other status is logged and ignored. The context is rebuilt from the stored
     * instance, and stopInstance does the work.
     */
    public void stop(Long taskInstanceId, String reason) {
        TaskInstance taskInstance = starmapServiceFactory.getTaskInstanceService().getById(taskInstanceId);
        if (Objects.isNull(taskInstance)) {
            log.info("there is no running task");
            return;
        }
        if (!Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue()) &&
                !Objects.equals(taskInstance.getStatus(), TaskStatus.PAUSED.getValue()) &&
                !Objects.equals(taskInstance.getStatus(), TaskStatus.INIT.getValue())) {
            log.info("task can not be stopped");
            return;
        }

        TaskExecutionContext tec = new TaskExecutionContext();
        tec.setId(taskInstance.getCtxId());
        tec.setTaskId(taskInstance.getTaskId());
        tec.setTaskInstance(taskInstance);
        tec.setTaskInstanceId(taskInstance.getId());
        tec.setTask(taskServiceAdapter.getById(taskInstance.getTaskId()));
        tec.setTaskType(Optional.ofNullable(tec.getTask()).map(Task::getType).orElse(null));
        tec.setProcessInstanceIds(taskInstance.getProcessInstanceIds());

        // The process task type is read from the first process instance's params under the key
        // processTaskType and parsed with ProcessTaskType.valueOf, which throws for a name not in
        // the enum. Without process ids the type stays null.
        if (CollectionUtils.isNotEmpty(taskInstance.getProcessInstanceIds())) {
            TaskProcessInstance processInstance = starmapServiceFactory.getTaskProcessInstanceService().getById(taskInstance.getProcessInstanceIds().get(0));
            String processTaskType = (String) processInstance.getParam().get("processTaskType");
            if (Objects.nonNull(processTaskType)) {
                tec.setProcessTaskType(ProcessTaskType.valueOf(processTaskType));
            }
        }

        log.info("stop taskId:{} ,context:{}", tec.getTaskId(), tec);
        // The reason is appended to a fixed message; stopInstance adds the processor's own stop
        // message after a comma.
        ExecutionResult result = ExecutionResult.builder().taskExeStatus(TaskExeStatus.STOPPED)
                .errorMsg("task is stopped ,reason: " + reason).build();
        stopInstance(tec, result);
    }

    /**
     * Stops with an empty reason, so the message ends in "reason: ".
     */
    @Deprecated
    public void stop(Long taskInstanceId) {
        stop(taskInstanceId, "");
    }

    /**
     * Prefers the task already on the context and loads it by id only when absent; the result may
     * be null.
     */
    private Task getTaskById(TaskExecutionContext tec) {
        Task task = tec.getTask();
        if (Objects.isNull(task)) {
            task = taskServiceAdapter.getById(tec.getTaskId());
        }
        return task;
    }
}
