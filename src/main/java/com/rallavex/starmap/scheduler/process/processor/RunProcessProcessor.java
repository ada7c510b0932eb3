/*
 * Starts one run of a stored task process, and can cancel a running one. process loads the process
 * definition and rejects it when it is missing or offline. When parallel runs are disabled, it
 * delays the command while an older INIT or EXECUTING instance exists. Otherwise it builds a
 * predecessor map from the task relations, saves an INIT task instance for every task with its
 * downstream ids, and publishes an execution context only for the start tasks of the graph. cancel
 * stops the unfinished task instances of one process instance and marks that instance STOPPED. The
 * service factory must be injected through setServiceFactory before either method runs.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.entity.Page;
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
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.exception.ExecutionException;
import com.rallavex.starmap.scheduler.process.CancelCommand;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.ServiceFactoryAware;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.scheduler.task.DAGIterator;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className : RunProcessProcessor
 * @description : 运行process
 */
public class RunProcessProcessor extends BaseTaskProcessor implements ServiceFactoryAware, Processor<RunProcessParam> {

    private static final Logger log = LoggerFactory.getLogger(RunProcessProcessor.class);

    /**
     * Injected by setServiceFactory; every lookup and save in this class goes through it, so it
     * must be set before process or cancel is called.
     */
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public ProcessResult process(ProcessContext<RunProcessParam> processContext) {
        RunProcessParam param = processContext.getParam();
        TaskProcess taskProcess = starmapServiceFactory.getTaskProcessService().getById(param.getProcessId());
        if (Objects.isNull(taskProcess)) {
            throw new ExecutionException(String.format("process [%s] not exist", param.getProcessId()));
        }
        if (!Objects.equals(TaskProcessStatus.ONLINE.getValue(), taskProcess.getStatus())) {
            throw new ExecutionException(String.format("process [%s] is offline", param.getProcessId()));
        }
        ProcessStrategy strategyConfig = taskProcess.getStrategyConfig();
        //流程不允许多实例同时执行
        if (Objects.equals(strategyConfig.getEnableParallel(), Boolean.FALSE)) {
            TaskProcessInstance lastExecutingProcessInstance = getLastExecutingProcess(processContext);
            if (Objects.nonNull(lastExecutingProcessInstance)) {
                ProcessResult processResult = new ProcessResult();
                processResult.getResultData().put("concurrentExecutingInstanceId", lastExecutingProcessInstance.getId());
                log.info("this process should synchronous execute,but process: {} is executing", lastExecutingProcessInstance.getId());
                // The same command is republished with a delay of 60, so the start is retried
                // later instead of failing; the returned result carries the id of the blocking
                // instance.
                getStarmapScheduler().getCommandPublisher().publishDelayCommand(processContext.getCommand(), 60L);
                return processResult;
            }
        }
        TaskProcessInstance process = processContext.getProcess();
        List<Task> tasks = starmapServiceFactory.getTaskService().listTaskByProcessId(param.getProcessId());
        if (CollectionUtils.isEmpty(tasks)) {
            // A process with no tasks is marked COMPLETE on the in-memory instance and returns at
            // once, without building a graph or publishing anything.
            process.setStatus(ProcessInstanceStatus.COMPLETE.getValue());
            log.info("process:{} has no task ", process.getProcessId());
            return new ProcessResult(true);
        }
        List<TaskRelation> taskRelations = starmapServiceFactory.getTaskService().listRelationByTaskIds(StreamUtils.toList(tasks, Task::getId));
        Map<Long, List<Long>> preTaskIdMap = new HashMap<>();
        //后节点:前节点列表
        for (TaskRelation taskRelation : taskRelations) {
            // Keys are downstream task ids and values are their upstream ids; relations (pre 1,
            // post 3) and (pre 2, post 3) give the map {3: [1, 2]}.
            List<Long> preTaskIds = preTaskIdMap.computeIfAbsent(taskRelation.getPostId(), t -> new ArrayList<>());
            preTaskIds.add(taskRelation.getPreId());
        }
        // The iterator gets all task ids plus the predecessor map; it supplies the start tasks
        // used below and, for each task, the downstream ids stored on its instance.
        DAGIterator dagIterator = new DAGIterator(StreamUtils.toList(tasks, Task::getId), preTaskIdMap);
        List<Long> startTaskIds = dagIterator.getStart();
        // An empty start list means the graph cannot be entered, which the message puts down to a
        // missing start task or a cycle; the run fails before any task instance is saved.
        if (CollectionUtils.isEmpty(startTaskIds)) {
            log.error("process {} has no start task or ，exist a cycle", param.getProcessId());
            throw new ExecutionException(String.format("process [%s] has no start task or ，exist a cycle", param.getProcessId()));
        }
        // Instances are saved for every task, not only the start tasks, so each downstream task
        // already has an INIT record holding its post task ids before anything is published.
        for (Task task : tasks) {
            TaskInstance taskInstance = createTaskInstance(processContext, task, dagIterator);
            starmapServiceFactory.getTaskInstanceService().saveOrUpdate(taskInstance);
        }
        List<Task> startTask = tasks.stream().filter((task) -> startTaskIds.contains(task.getId()))
                .collect(Collectors.toList());
        TaskExecutionParam execParam = new TaskExecutionParam();
        Map<String, Object> params = new HashMap<>();
        // Caller params go in first, so the strategy and PROCESS_DATA entries put next overwrite
        // any caller key with the same name.
        if (CollectionUtils.isNotEmpty(param.getParams())) {
            params.putAll(param.getParams());
        }
        params.put(ProcessStrategy.PROCESS_STRATEGY, taskProcess.getStrategyConfig());
        params.put("PROCESS_DATA", taskProcess.getData());
        // The parameter map is keyed by the command id, the same id passed below as the process
        // instance id of each published context.
        execParam.addParam(processContext.getCommand().getId(), params);
        for (Task task : startTask) {
            TaskExecutionContext ctx = new TaskExecutionContext();
            ctx.setParams(execParam);
            ctx.setTaskId(task.getId());
            ctx.setTaskType(task.getType());
            ctx.setTask(task);
            ctx.setOperator(processContext.getCommand().getOperator());
            ctx.setProcessInstanceIds(CollectionUtils.singletonList(processContext.getCommand().getId()));
            ctx.setProcessTaskType(ProcessTaskType.PROCESS_STATIC);
            super.publish(ctx);
        }
        // Only the in-memory instance from the context is set to EXECUTING here; this method does
        // not save it itself.
        process.setProcessId(taskProcess.getId());
        process.setStatus(ProcessInstanceStatus.EXECUTING.getValue());
        log.info("process {} has task cnt:{},start task :{}", param.getProcessId(),tasks.size(), startTaskIds);
        return new ProcessResult();
    }

    /**
     * Queries INIT or EXECUTING instances of the same process, sorts the returned page by creation
     * time and examines only the oldest one. If that oldest instance is the current one the method
     * returns null; otherwise it returns that older instance.
     */
    private TaskProcessInstance getLastExecutingProcess(ProcessContext<RunProcessParam> processContext) {
        Page<TaskProcessInstance> page = new Page<>();
        ProcessInstanceQuery query = new ProcessInstanceQuery();
        query.setProcessId(processContext.getProcess().getProcessId());
        query.setInStatus(Arrays.asList(ProcessInstanceStatus.INIT.getValue(), ProcessInstanceStatus.EXECUTING.getValue()));
        Page<TaskProcessInstance> executingInstance = starmapServiceFactory.getTaskProcessInstanceService().pageByQuery(page
                , query);
        if (CollectionUtils.isNotEmpty(executingInstance.getRecords())) {
            executingInstance.getRecords().sort(Comparator.comparing(TaskProcessInstance::getGmtCreate));
            TaskProcessInstance processInstance = executingInstance.getRecords().get(0);
            //自己不能算上
            if (!processInstance.getId().equals(processContext.getProcess().getId())) {
                return processInstance;
            }
        }
        return null;
    }

    private TaskInstance createTaskInstance(ProcessContext<RunProcessParam> processContext, Task task,
        DAGIterator dagIterator) {
        TaskInstance instance = new TaskInstance();
        instance.setTaskId(task.getId());
        instance.setTenantId(task.getTenantId());
        // Each task instance gets a fresh random context id.
        instance.setCtxId(UUID.randomUUID().toString());
        instance.setWorkspaceId(task.getWorkspaceId());
        instance.setProcessId(processContext.getProcess().getProcessId());
        instance.setProcessInstanceIds(CollectionUtils.singletonList(processContext.getProcess().getId()));
        instance.setPostTaskIds(dagIterator.getPostIds(task.getId()));
        instance.setRetryCnt(1);
        instance.setStatus(TaskStatus.INIT.getValue());
        // Only the caller's params are stored on the instance, without the strategy and
        // PROCESS_DATA entries added for the start contexts.
        instance.setParam(processContext.getParam().getParams());
        instance.setCreateOperator(processContext.getCommand().getOperator());
        instance.setUpdateOperator(processContext.getCommand().getOperator());
        instance.setGmtCreate(new Date());
        instance.setGmtUpdate(new Date());
        return instance;
    }

    @Override
    public ProcessResult cancel(CancelCommand cancelCommand) {
        TaskProcessInstance processInstance = starmapServiceFactory.getTaskProcessInstanceService().getById(cancelCommand.getProcessInstanceId());
        List<TaskInstance> taskInstances = starmapServiceFactory.getTaskInstanceService().listByProcessId(processInstance.getProcessId(), processInstance.getId());
        for (TaskInstance taskInstance : taskInstances) {
            if (Objects.equals(taskInstance.getStatus(), TaskStatus.INIT.getValue()) ||
                    Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())
                    || Objects.equals(taskInstance.getStatus(), TaskStatus.PAUSED.getValue())) {
                getStarmapScheduler().getTaskExecutor().stop(taskInstance.getId(), "process is stopped");
            }
        }
        // A new object with only id, status and update operator filled in is passed to update,
        // rather than the instance loaded above.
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
    public RunProcessParam parseParam(ProcessCommand command) {
        // The command params are JSON and are mapped onto RunProcessParam.
        return JsonUtils.toObject(command.getParams(), RunProcessParam.class);
    }

    @Override
    public void setServiceFactory(StarmapServiceFactory starmapServiceFactory) {
        this.starmapServiceFactory = starmapServiceFactory;
    }
}
