/*
 * Manages tasks for a Spring service layer. It validates incoming task DTOs, converts them to
 * models with TaskSharedConverter and saves, updates, reads or deletes them through TaskService.
 * Manual runs, branch runs, complement runs and bulk deletes are not done here: each becomes a
 * ProcessCommand tagged with the current operator from Holder and is handed to CommandPublisher.
 * Some of these methods first save an INIT process instance so its id can be returned to the
 * caller. Stopping a branch uses StarmapScheduler to walk the tasks below each id, drop their
 * pending pre-executions and stop their executing instances. Schedule settings are checked and
 * translated by checkAndGetScheduleConfig and convertScheduleConfigToDTO, and interval start times
 * are computed from the system clock and zone.
 */
package com.rallavex.tse.biz.shared.impl;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.DagMultiTaskParam;
import com.rallavex.starmap.scheduler.process.command.TaskDeleteParam;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.biz.shared.convert.TaskSharedConverter;
import com.rallavex.tse.common.service.facade.constant.ScheduleIntervalTimeUnit;
import com.rallavex.tse.common.service.facade.dto.BaseTaskDTO;
import com.rallavex.tse.common.service.facade.dto.MultiAddTaskDTO;
import com.rallavex.tse.common.service.facade.dto.RpComplementParam;
import com.rallavex.tse.common.service.facade.dto.RpTaskComplementRequest;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskBriefDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDeleteRequest;
import com.rallavex.tse.common.service.facade.dto.TaskProcessInstanceDTO;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;
import com.rallavex.tse.common.util.Assert;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.common.util.Holder;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskManagerImpl implements TaskManager {
    private static final Logger log = LoggerFactory.getLogger(TaskManagerImpl.class);

    @Resource
    private TaskService taskService;
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;
    @Resource
    private CommandPublisher commandPublisher;
    @Resource
    private StarmapScheduler starmapScheduler;
    @Resource
    private TaskInstanceService taskInstanceService;

    @Override
    public TaskBriefDTO getTaskBrief(Long taskId) {
        Task task = taskService.getTaskById(taskId);
        return TaskSharedConverter.INSTANCE.convertToBriefDTO(task);
    }

    @Override
    public TaskDTO addTask(TaskDTO addTask) {
        log.info("add task:{}", addTask);
        // The duplicate check below looks a task up by tenantId plus guid, so both must be
        // present.
        Assert.notNull(addTask.getGuid(), TseErrorCode.TASK_CREAT_PARAM_ERROR, "guid");
        Assert.notNull(addTask.getTenantId(), TseErrorCode.TASK_CREAT_PARAM_ERROR, "tenantId");

        // checkAndGetScheduleConfig rejects a null type, so a missing type becomes NONE before
        // conversion.
        ObjectsUtils.putIfAbsent(addTask::getScheduleType, addTask::setScheduleType, TaskScheduleType.NONE::getValue);

        TaskModel taskModel = TaskSharedConverter.INSTANCE.convertToModel(addTask);

        // A task that already exists under the same tenant and guid fails with TASK_EXIST before
        // anything is saved.
        Task existTask = taskService.getTaskByGuid(addTask.getTenantId(), addTask.getGuid());
        Assert.isNull(existTask, TseErrorCode.TASK_EXIST, addTask.getGuid());

        // This replaces any schedule config set by the converter with the checked model. The value
        // is null when the type is NONE.
        taskModel.setScheduleConfig(checkAndGetScheduleConfig(addTask.getScheduleType(), addTask.getScheduleConfig()));

        // Each referenced pre-task id must exist, or the call fails with TASK_NOT_EXIST. A null or
        // empty relation list becomes null, not an empty list.
        taskModel.setPreTaskRelationList(assembleTaskRelation(addTask.getPreTaskRelations()));

        taskService.saveTask(taskModel);

        // The id filled in by saveTask is copied back onto the caller's DTO, which is the object
        // returned.
        addTask.setId(taskModel.getId());

        return addTask;
    }

    @Override
    public List<TaskDTO> addTaskBatch(List<TaskDTO> taskList) {
        log.info("batch add task:{}", taskList);
        Assert.isTrue(taskList.size() < 500, TseErrorCode.TASK_ERROR, "批量添加不能大于500");

        List<TaskDTO> tasks = new ArrayList<>();
        for (TaskDTO taskDTO : taskList) {
            try {
                TaskDTO saved = addTask(taskDTO);
                tasks.add(saved);
            }catch (Exception e){
                log.error("新增数据集失败:", e);
            }
        }

        return tasks;
    }

    /**
     * Passes the model straight to TaskService. It does none of the guid, duplicate or schedule
     * checks that the DTO overload performs.
     */
    public void multiAddTask(MultiAddTask multiAddTask) {
        taskService.multiAddTask(multiAddTask);
    }

    @Override
    public int updateTask(TaskDTO updateTask) {
        log.info("update task:{}", updateTask);
        Assert.notNull(updateTask.getId(), TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "id");

        ObjectsUtils.putIfAbsent(updateTask::getScheduleType, updateTask::setScheduleType, TaskScheduleType.NONE::getValue);

        TaskModel taskModel = TaskSharedConverter.INSTANCE.convertToModel(updateTask);

        taskModel.setScheduleConfig(checkAndGetScheduleConfig(updateTask.getScheduleType(), updateTask.getScheduleConfig()));

        // checkAndGetScheduleConfig returns null for NONE, so this default is applied only to real
        // schedules.
        if (Objects.nonNull(taskModel.getScheduleConfig()) && !Objects.equals(taskModel.getScheduleType(), TaskScheduleType.NONE.getValue())) {
            ScheduleConfig scheduleConfig = taskModel.getScheduleConfig();
            ObjectsUtils.putIfAbsent(scheduleConfig::getSwitchFlag, scheduleConfig::setSwitchFlag, () -> true);
        }

        // An empty relation list is passed on as null, exactly as in addTask.
        taskModel.setPreTaskRelationList(assembleTaskRelation(updateTask.getPreTaskRelations()));
        return taskService.updateTask(taskModel);
    }

    @Override
    public int updateTaskPreRelation(Long taskId, List<TaskRelationDTO> preRelationList) {
        log.info("update task relation taskId:{}, {}", taskId, preRelationList);
        return taskService.updateTaskPreRelation(taskId, assembleTaskRelation(preRelationList));
    }

    @Override
    public int updateTaskScheduleConfig(Long taskId, Byte scheduleType, ScheduleConfigDTO scheduleConfigDTO) {
        log.info("update task schedule with taskId:{},scheduleType:{}, config:{}", taskId, scheduleType, scheduleConfigDTO);

        ScheduleConfig scheduleConfig = checkAndGetScheduleConfig(scheduleType, scheduleConfigDTO);

        return taskService.updateTaskScheduleConfig(taskId, scheduleType, scheduleConfig);
    }

    @Override
    public List<Long> updateTaskScheduleConfigBatch(List<Long> taskIds, Byte scheduleType, ScheduleConfigDTO scheduleConfigDTO) {
        log.info("batch update task schedule with taskIds:{},scheduleType:{}, config:{}", taskIds, scheduleType, scheduleConfigDTO);
        Assert.isTrue(taskIds.size() < 500, TseErrorCode.TASK_ERROR, "批量配置不能大于500条");

        List<Long>  effectTaskIds = new ArrayList<>();
        for (Long taskId : taskIds) {
            try {
                int updatedCount = updateTaskScheduleConfig(taskId, scheduleType, scheduleConfigDTO);
                if (updatedCount > 0) {
                    effectTaskIds.add(taskId);
                }
            } catch (Exception e) {
                log.error("新增数据集失败:", e);
            }
        }

        return effectTaskIds;

    }

    @Override
    public int deleteTask(Long taskId) {
        log.info("delete task:{}", taskId);
        Task exist = taskService.getTaskById(taskId);
        Assert.notNull(exist, TseErrorCode.TASK_NOT_EXIST, taskId);

        return taskService.deleteTasks(CollectionUtils.singletonList(exist));
    }

    @Override
    public List<Long> deleteTaskByIds(List<Long> taskIds) {
        log.info("batch delete by taskIds:{}", taskIds);
        List<Task> tasks = taskService.listByTaskIds(taskIds);
        taskService.deleteTasks(tasks);

        return StreamUtils.toList(tasks, Task::getId);
    }

    @Override
    public void executeTask(Long taskId, JSONObject params) {
        log.info("execute task taskId:{} ，params:{}", taskId, params);
        Task task = taskService.getTaskById(taskId);
        Assert.notNull(task, TseErrorCode.TASK_NOT_EXIST);

        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(task.getId());
        taskParam.setProcessTaskType(parserProcessTaskType(params));
        taskParam.setParams(params);

        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).tenantId(task.getTenantId()).remark("execute reflection")
                .commandType(CommandType.RUN_SINGLE_TASK).commandParam(taskParam)
                .build();

        commandPublisher.publishCommand(processCommand);
    }

    /**
     * Picks the merge mode from the params. An empty map gives MERGEABLE. A non-empty map gives
     * MERGEABLE only when isStatic is the Boolean false, and STATIC otherwise. For example,
     * {"x":1} gives STATIC, {"isStatic":false} gives MERGEABLE, and {"isStatic":"false"} gives
     * STATIC because a string never equals Boolean.FALSE.
     */
    private ProcessTaskType parserProcessTaskType(Map<String, Object> params) {
        if (CollectionUtils.isNotEmpty(params)) {
           if (Objects.equals(params.get("isStatic"), false)) {
               return ProcessTaskType.MERGEABLE;
           }
           return ProcessTaskType.STATIC;
        }
        return ProcessTaskType.MERGEABLE;
    }

    @Override
    public void execute(CommandType commandType, Long taskId, String remark, TaskParam taskParam) {
        log.info("execute task taskId:{} ，params:{}", taskId, taskParam);
        Task task = taskService.getTaskById(taskId);
        Assert.notNull(task, "任务不存在");
        Objects.requireNonNull(taskParam).setTaskId(task.getId());
        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).tenantId(task.getTenantId()).remark(remark)
                .commandType(commandType).commandParam(taskParam)
                .build();
        commandPublisher.publishCommand(processCommand);
    }

    @Override
    public void executeTaskBranch(Long taskId, JSONObject params) {
        log.info("execute task branch with taskId:{} ，params:{}", taskId, params);
        Task task = taskService.getTaskById(taskId);
        Assert.notNull(task, TseErrorCode.TASK_NOT_EXIST);

        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(taskId);
        taskParam.setProcessTaskType(parserProcessTaskType(params));
        taskParam.setParams(params);

        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).tenantId(task.getTenantId()).remark("execute reflection")
                .commandType(CommandType.RUN_BRANCH_TASK).commandParam(taskParam)
                .build();
        commandPublisher.publishCommand(processCommand);
    }

    @Override
    public Long processTask(Long taskId, JSONObject params) {
        log.info("process task with taskId:{} ，params:{}", taskId, params);
        Task task = taskService.getTaskById(taskId);
        Assert.notNull(task, TseErrorCode.TASK_NOT_EXIST);

        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(taskId);
        taskParam.setProcessTaskType(parserProcessTaskType(params));
        taskParam.setParams(params);
        // The process instance is saved in INIT state first, so its id is the command id and the value returned.
        TaskProcessInstance instance = new TaskProcessInstance();
        instance.setTriggerType(TaskScheduleType.MANUAL.getValue());
        instance.setTenantId(task.getTenantId());
        instance.setStartTaskId(taskId);
        // Serialising and reparsing turns the TaskParam into a JSONObject that the instance's
        // param field can hold.
        instance.setParam(JSONObject.parseObject(JSONObject.toJSONString(taskParam)));
        instance.setStatus(ProcessInstanceStatus.INIT.getValue());
        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).id(taskProcessInstanceService.saveOrUpdate(instance))
                .tenantId(task.getTenantId()).remark("execute reflection")
                .commandType(CommandType.RUN_BRANCH_TASK).commandParam(taskParam)
                .build();
        commandPublisher.publishCommand(processCommand);
        // The builder was given the saved instance id, so this returns that id.
        return processCommand.getId();
    }

    @Override
    public TaskBriefDTO getBriefTaskByGuid(String tenantId, String guid) {
        return TaskSharedConverter.INSTANCE.convertToBriefDTO(taskService.getTaskByGuid(tenantId, guid));
    }

    @Override
    public void executeTask(String tenantId, String guid, Map<String, Object> params) {
        log.info("execute task tenantId:{} ,guid: {} ，params:{}", tenantId, guid, params);
        Task task = taskService.getTaskByGuid(tenantId, guid);
        Assert.notNull(task, TseErrorCode.TASK_NOT_EXIST);
        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(task.getId());
        taskParam.setProcessTaskType(parserProcessTaskType(params));
        taskParam.setParams(params);
        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).tenantId(task.getTenantId()).remark("execute reflection")
                .commandType(CommandType.RUN_SINGLE_TASK).commandParam(taskParam)
                .build();
        commandPublisher.publishCommand(processCommand);
    }

    @Override
    public void executeTaskBranch(String tenantId, String guid, Map<String, Object> params) {
        log.info("execute task branch tenantId:{} ,guid: {} ，params:{}", tenantId, guid, params);
        Task task = taskService.getTaskByGuid(tenantId, guid);
        Assert.notNull(task, TseErrorCode.TASK_NOT_EXIST);
        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(task.getId());
        taskParam.setProcessTaskType(parserProcessTaskType(params));
        taskParam.setParams(params);
        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).tenantId(task.getTenantId()).remark("execute reflection")
                .commandType(CommandType.RUN_BRANCH_TASK).commandParam(taskParam)
                .build();
        commandPublisher.publishCommand(processCommand);
    }

    @Override
    public Long  executeComplement(RpTaskComplementRequest request) {

        List<RpComplementParam> startRPs = request.getStartRPs();
        List<String> endRPIds = request.getEndRPIds();

        Assert.notNull(request.getTenantId(), TseErrorCode.TASK_ERROR, "tenantId is empty");
        Assert.notEmpty(startRPs, TseErrorCode.TASK_ERROR, "startRPIds is empty");
        Assert.notEmpty(endRPIds, TseErrorCode.TASK_ERROR, "endRPIds is empty");


        // A guid listed by several start entries counts once here, while startRPs keeps every
        // entry for the params below.
        List<String> startRPIds = startRPs.stream().map(RpComplementParam::getRpId).distinct().collect(Collectors.toList());

        Page<Task> pageInfo = new Page<>();
        // With the page size at Integer.MAX_VALUE, one page holds every matching task, so the map
        // below sees them all.
        pageInfo.setSize(Integer.MAX_VALUE);
        PageTaskQuery taskQuery = new PageTaskQuery();
        taskQuery.setTenantId(request.getTenantId());
        taskQuery.setGuids(CollectionUtils.union(new Collection[]{startRPIds, endRPIds}));
        Page<Task> taskPage = taskService.pageTask(pageInfo, taskQuery);

        Map<String, Task>  taskMap = StreamUtils.toMap(taskPage.getRecords(), Task::getGuid);
        // A start or end guid with no task in the tenant fails with TASK_NOT_EXIST naming that
        // guid, before anything is saved or published.
        for (String rpId : CollectionUtils.union(new Collection[]{startRPIds, endRPIds})) {
            Assert.isTrue(taskMap.containsKey(rpId), TseErrorCode.TASK_NOT_EXIST, rpId);
        }

        DagMultiTaskParam param =new DagMultiTaskParam();
        param.setParamType(DagMultiTaskParam.ParamType.START_END_SUPPORT);
        param.setProcessTaskType(ProcessTaskType.STATIC);
        param.setStartTaskIds(StreamUtils.toList(startRPIds, rpId -> taskMap.get(rpId).getId()));
        param.setEndTaskIds(StreamUtils.toList(endRPIds, rpId -> taskMap.get(rpId).getId()));

        Map<String, Object>  params = new HashMap<>();

        List<Date> periodsDate = new ArrayList<>();
        // Builds one ordered list of distinct dates from the periods of every start entry,
        // dropping any that parse to null. For example, entries with [p1,p2] and [p2,p3] give
        // [p1,p2,p3].
        for (RpComplementParam rpComplementParam : startRPs) {
            for (String period : rpComplementParam.getPeriods()) {
                Date date = DateFormatUtil.parseDate(period);
                if (Objects.nonNull(date) && !periodsDate.contains(date)) {
                    periodsDate.add(date);
                }
            }
        }

        // Formatted in the system default zone, so the strings depend on the server's zone
        // setting.
        List<String> periods = StreamUtils.toList(periodsDate, date -> date.toInstant()
                .atZone(ZoneId.systemDefault()).format(DateFormatUtil.Format.YYYYMMDD_HHMMSS.getFormatter()));

        params.put("periods", periods);
        params.put("isForceRefresh", true);
        // Holds the same dates as periods, in the other formatter, in the same order.
        params.put("additionalScheduleBizTime",  StreamUtils.toList(periodsDate, date -> date.toInstant()
                .atZone(ZoneId.systemDefault()).format(DateFormatUtil.Format.YYYYMMDD_HHMMSS_3.getFormatter())));
        // The merged list above loses which period belongs to which start guid, so the raw entries
        // are carried along as well.
        params.put("rpComplementParam", startRPs);

        ProcessStrategy processStrategy = new ProcessStrategy();
        // STOP_ON_FAILED is set for this run and travels inside the params map.
        processStrategy.setStrategyOnTaskFailed(ProcessStrategy.FailedStrategy.STOP_ON_FAILED);
        params.put(ProcessStrategy.PROCESS_STRATEGY, processStrategy);

        param.setParams(params);


        //保存 processInstance
        TaskProcessInstance instance = new TaskProcessInstance();
        instance.setTriggerType(TaskScheduleType.MANUAL.getValue());
        // The instance stores the same params map that the command carries. Unlike processTask, no
        // startTaskId is set, because the run has several start tasks.
        instance.setParam(params);
        instance.setTenantId(request.getTenantId());
        instance.setStatus(ProcessInstanceStatus.INIT.getValue());

        Long taskProcessInstanceId = taskProcessInstanceService.saveOrUpdate(instance);

        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).id(taskProcessInstanceId).tenantId(request.getTenantId()).remark("execute complement process")
                .commandType(CommandType.RUN_STATIC_MULTI_TASK).commandParam(param)
                .build();

        commandPublisher.publishCommand(processCommand);

        return taskProcessInstanceId;
    }


    @Override
    public TaskProcessInstanceDTO getTaskProcessInstance(Long id) {
        return TaskSharedConverter.INSTANCE.processInstance2DTO(taskProcessInstanceService.getById(id));
    }


    @Override
    public Map<String, Long> multiAddTask(MultiAddTaskDTO multiAddTask) {
        log.info("multi add task:{}", multiAddTask);

        Assert.notNull(multiAddTask.getTenantId(), TseErrorCode.TASK_CREAT_PARAM_ERROR, "tenantId");

        MultiAddTask multiTask = new MultiAddTask();

        List<TaskDTO> tasks = multiAddTask.getTasks();

        // An empty or missing task list fails with TASK_CREAT_PARAM_NOT_NULL before any lookup.
        Assert.isTrue(CollectionUtils.isNotEmpty(tasks), TseErrorCode.TASK_CREAT_PARAM_NOT_NULL);
        List<String> taskGuids = tasks.stream().map(BaseTaskDTO::getGuid).collect(Collectors.toList());

        PageTaskQuery taskQuery = new PageTaskQuery();
        taskQuery.setGuids(taskGuids);
        taskQuery.setTenantId(multiAddTask.getTenantId());

        List<Task> existTask = taskService.queryTask(taskQuery);
        if (CollectionUtils.isNotEmpty(existTask)) {
            List<String> existGuids = existTask.stream().map(Task::getGuid).collect(Collectors.toList());
            log.info("任务已经存在:{}", existGuids);
            throw new RallavexException(TseErrorCode.TASK_EXIST, String.join(",", existGuids));
        }

        multiTask.setTasks(tasks.stream().map(TaskSharedConverter.INSTANCE::convertToTask).collect(Collectors.toList()));

        multiTask.setScheduleConfigs(new HashMap<>());
        multiTask.setTaskRelations(new HashMap<>());
        multiTask.setRawTaskRelation(new HashMap<>());

        for (TaskDTO task : tasks) {
            // Only tasks that send a config get an entry. The schedule type is not defaulted here,
            // so a config with a null type fails in checkAndGetScheduleConfig.
            if (Objects.nonNull(task.getScheduleConfig())) {
                ScheduleConfig scheduleConfig = checkAndGetScheduleConfig(task.getScheduleType(), task.getScheduleConfig());
                multiTask.getScheduleConfigs().put(task.getGuid(), CollectionUtils.singletonList(scheduleConfig));
            }

            // Pre-relations point at existing task ids and are checked for existence as in
            // addTask.
            if (CollectionUtils.isNotEmpty(task.getPreTaskRelations())) {
                multiTask.getTaskRelations().put(task.getGuid(), assembleTaskRelation(task.getPreTaskRelations()));
            }
        }

        // Raw relations name their pre-task by guid, so they are copied as given, with only type
        // and preGuid kept, and are not checked here.
        if (CollectionUtils.isNotEmpty(multiAddTask.getRawTaskRelation())) {
            for (Map.Entry<String, List<MultiAddTaskDTO.RawTaskRelationDTO>> rawRelationEntry : multiAddTask.getRawTaskRelation().entrySet()) {
                multiTask.getRawTaskRelation().put(rawRelationEntry.getKey(), rawRelationEntry.getValue().stream().map(rr -> {
                    MultiAddTask.RawTaskRelation rawTaskRelation = new MultiAddTask.RawTaskRelation();
                    rawTaskRelation.setType(rr.getType());
                    rawTaskRelation.setPreGuid(rr.getPreGuid());
                    return rawTaskRelation;
                }).collect(Collectors.toList()));
            }
        }

        return taskService.multiAddTask(multiTask);
    }

    @Override
    public Integer stopTaskBranch(List<Long> taskIds) {
        log.info("stopTaskBranch:{}", taskIds);
        if (CollectionUtils.isEmpty(taskIds)) {
            return 0;
        }

        List<Long> allTaskIds = new ArrayList<>();

        for (Long taskId : taskIds) {
            DirectedTaskIterator directedTaskIterator = new DirectedTaskIterator(taskId, starmapScheduler.getTaskServiceAdapter());
            // allTaskIds is shared across all start ids as a visited list. A task reached from
            // several starts is added once, and false is returned for an id already seen.
            directedTaskIterator.forEachTask(it ->{
                if (allTaskIds.contains(it)) {
                    return false;
                }
                allTaskIds.add(it);
                return true;
            });
        }

        // Returns 0 when the iterator yields no ids, so no context or instance lookups are made.
        if (CollectionUtils.isEmpty(allTaskIds)) {
            return 0;
        }
        log.info("stop all task ids: {}", allTaskIds);

        TaskContextHolder taskContextHolder = starmapScheduler.getTaskContextFactory().getHolder();
        for (Long taskId : allTaskIds) {
            // Removing these pre-executions first keeps queued merged runs of the collected tasks
            // from being dispatched after the stop.
            Map<Long, TaskPreExecution> taskMetas = taskContextHolder.mapTaskExecution(taskId, null, ProcessTaskType.MERGEABLE.name());
            if (CollectionUtils.isNotEmpty(taskMetas)) {
                for (TaskPreExecution preExecution : taskMetas.values()) {
                    taskContextHolder.removeTaskPreExecution(preExecution.getProcessId());
                }

            }
        }

        PageTaskInstanceQuery query = new PageTaskInstanceQuery();
        query.setTaskIds(allTaskIds);
        query.setStatus(TaskStatus.EXECUTING.getValue());
        Page<TaskInstance> pageCond = new Page<>();
        // The page size is Integer.MAX_VALUE so one page covers every executing instance of the
        // collected tasks.
        pageCond.setSize(Integer.MAX_VALUE);
        Page<TaskInstance> taskInstancePage = taskInstanceService.pageTaskInstance(pageCond, query);

        if (CollectionUtils.isNotEmpty(taskInstancePage.getRecords())) {
            for (TaskInstance record : taskInstancePage.getRecords()) {
                starmapScheduler.getTaskExecutor().stop(record.getId(), "任务被停止");
            }
            log.info("real stop task ids: {}", taskInstancePage.getRecords().stream().map(TaskInstance::getTaskId).collect(Collectors.toList()));
        }
        return taskInstancePage.getTotal();
    }

    @Override
    public TaskDTO getTaskByGuid(String tenantId, String guid) {
        TaskModel taskModel = taskService.getTaskModelByGuid(tenantId, guid);
        if (Objects.isNull(taskModel)) {
            return null;
        }

        TaskDTO taskDTO = TaskSharedConverter.INSTANCE.convertDTO(taskModel);
        taskDTO.setScheduleConfig(convertScheduleConfigToDTO(taskModel.getScheduleConfig()));
        return taskDTO;
    }

    @Override
    public TaskDTO get(Long taskId) {
        TaskModel taskModel = taskService.getTaskModelById(taskId);
        if (Objects.isNull(taskModel)) {
            return null;
        }

        TaskDTO taskDTO = TaskSharedConverter.INSTANCE.convertDTO(taskModel);
        taskDTO.setScheduleConfig(convertScheduleConfigToDTO(taskModel.getScheduleConfig()));
        return taskDTO;
    }
    @Override
    public Page<Task>  pageTask(Page<Task> page, PageTaskQuery taskQuery) {
        return taskService.pageTask(page, taskQuery);
    }

    @Override
    public void asyncDeleteTask(TaskDeleteRequest taskDeleteRequest) {
        Assert.notNull(taskDeleteRequest.getTenantId(), TseErrorCode.TASK_EXEC_PARAM_ERROR, "tenantId");

        TaskDeleteParam deleteParam = new TaskDeleteParam();
        deleteParam.setTenantId(taskDeleteRequest.getTenantId());
        deleteParam.setGuidPrefix(taskDeleteRequest.getGuidPrefix());
        deleteParam.setWorkspaceId(taskDeleteRequest.getWorkspaceId());
        deleteParam.setTaskIds(taskDeleteRequest.getTaskIds());

        ProcessCommand processCommand = ProcessCommand.builder().operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL).tenantId(taskDeleteRequest.getTenantId()).remark("delete task")
                .commandType(CommandType.DELETE_TASK).commandParam(deleteParam)
                .build();
        commandPublisher.publishCommand(processCommand);
    }

    /**
     * Returns null, not an empty list, when there are no relations. Otherwise it checks in one
     * query that every pre-task id exists, then maps each DTO's taskId to preId and keeps its
     * type.
     */
    private List<TaskRelation> assembleTaskRelation(List<TaskRelationDTO> taskRelationList) {
        if (CollectionUtils.isNotEmpty(taskRelationList)) {
            checkTaskExist(StreamUtils.toList(taskRelationList, TaskRelationDTO::getTaskId));

            return taskRelationList.stream().map(relation -> {
                TaskRelation relationModel = new TaskRelation();
                relationModel.setPreId(relation.getTaskId());
                relationModel.setType(relation.getType());
                return relationModel;
            }).collect(Collectors.toList());
        }

        return null;
    }

    /**
     * Loads the tasks in one query and then fails with TASK_NOT_EXIST on the first requested id
     * that is not among them. Repeated ids pass if the task exists.
     */
    public void checkTaskExist(List<Long> taskIds){
        Set<Long> existTaskIds = StreamUtils.toSet(taskService.listByTaskIds(taskIds), Task::getId);
        for (Long taskId : taskIds) {
            Assert.isTrue(existTaskIds.contains(taskId), TseErrorCode.TASK_NOT_EXIST, taskId);
        }
    }

    @Override
    public ScheduleConfig checkAndGetScheduleConfig(Byte scheduleType, ScheduleConfigDTO scheduleConfigParam) {
        Assert.notNull(scheduleType, TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleType");

        ScheduleConfig scheduleConfig = new ScheduleConfig();
        scheduleConfig.setScheduleType(TaskScheduleType.byValue(scheduleType));
        scheduleConfig.setOperator(Holder.getCurrentOperator());

        if (Objects.equals(scheduleType, TaskScheduleType.NONE.getValue()) || Objects.isNull(scheduleType)) {
            return null;
        } else if (Objects.equals(scheduleType, TaskScheduleType.EVENT.getValue())) {
            if (scheduleConfigParam != null) {
                scheduleConfig.setSwitchFlag(scheduleConfigParam.getSwitchFlag());
            }else {
                scheduleConfig.setSwitchFlag(true);
            }
        } else if (Objects.equals(scheduleType, TaskScheduleType.CRON.getValue())) {
            // A CRON config needs a non-empty expression that Quartz accepts; each failure names
            // the field it concerns.
            Assert.notNull(scheduleConfigParam, TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleConfig");
            Assert.hasLength(scheduleConfigParam.getCron(), TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleConfig.cron");
            Assert.isTrue(CronExpression.isValidExpression(scheduleConfigParam.getCron()), TseErrorCode.TASK_CREAT_PARAM_ERROR, "scheduleConfig.cron");

            ScheduleConfig.CronConfig config = new ScheduleConfig.CronConfig();
            config.setCron(scheduleConfigParam.getCron());

            scheduleConfig.setSwitchFlag(scheduleConfigParam.getSwitchFlag());
            scheduleConfig.setConfig(config);

        } else if (Objects.equals(scheduleType, TaskScheduleType.INTERVAL.getValue())) {
            Assert.notNull(scheduleConfigParam, TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleConfig");
            Assert.notNull(scheduleConfigParam.getIntervalCnt(), TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleConfig.intervalCnt");

            // The avoid window is checked for both ends when present, but it is not copied into
            // the model below.
            if (Objects.nonNull(scheduleConfigParam.getAvoidTime())) {
                Assert.notNull(scheduleConfigParam.getAvoidTime().getStartTime(), TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleConfig.avoidTime.startTime");
                Assert.notNull(scheduleConfigParam.getAvoidTime().getEndTime(), TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "scheduleConfig.avoidTime.endTime");
            }

            ScheduleConfig.IntervalConfig scheduleModelConfig = new ScheduleConfig.IntervalConfig();
            scheduleModelConfig.setStartTime(calStartTime(scheduleConfigParam));
            // The Long count is narrowed to int for the model.
            scheduleModelConfig.setIntervalCnt(scheduleConfigParam.getIntervalCnt().intValue());
            scheduleModelConfig.setTimeUnit(convertIntervalUnit(scheduleConfigParam.getIntervalTimeUnit()));

            scheduleConfig.setConfig(scheduleModelConfig);
            scheduleConfig.setSwitchFlag(scheduleConfigParam.getSwitchFlag());
        }

        return scheduleConfig;
    }

    /**
     * Returns the first run time, in epoch seconds, for an interval schedule. Intervals of a day
     * or more run at atHour:atMinute, pushed to tomorrow if that time has passed today. Shorter
     * ones run at atMinute in the current hour, pushed one hour on if passed. Missing hour or
     * minute means 0, and LocalTime.of rejects an hour outside 0-23 or a minute outside 0-59.
     */
    public int calStartTime(ScheduleConfigDTO scheduleConfigParam) {

        // todo 运行窗口没有处理

        long seconds = convertIntervalSecond(scheduleConfigParam.getIntervalTimeUnit(), scheduleConfigParam.getIntervalCnt());

        // The threshold is 86400 seconds. So 24 HOUR, 1 DAY and 86400 SECOND all take the daily
        // branch, while 23 HOUR does not.
        if (seconds >= ChronoUnit.DAYS.getDuration().getSeconds()) {
            // 天,周
            LocalTime localTime = LocalTime.of(Optional.ofNullable(scheduleConfigParam.getAtHour()).orElse(0),
                    Optional.ofNullable(scheduleConfigParam.getAtMinute()).orElse(0));
            ZonedDateTime zonedDateTime = LocalDateTime.of(LocalDate.now(), localTime).atZone(ZoneId.systemDefault());

            // For example, at 10:40 with atHour 9, the 09:00 slot has passed, so the result is
            // 09:00 tomorrow.
            if (localTime.isBefore(LocalTime.now())) { // 今天的时间点已过，顺延一天
                zonedDateTime = zonedDateTime.plusDays(1);
            }
            return (int) zonedDateTime.toInstant().getEpochSecond();
        }else { // 小时
            Integer atMinute = Optional.ofNullable(scheduleConfigParam.getAtMinute()).orElse(0);
            LocalTime localTime = LocalTime.of(LocalTime.now().getHour(), atMinute);
            ZonedDateTime zonedDateTime = LocalDateTime.of(LocalDate.now(), localTime).atZone(ZoneId.systemDefault());

            // For example, at 10:40 with atMinute 30, 10:30 has passed, so the result is 11:30
            // today; with atMinute 50 it is 10:50.
            if (localTime.isBefore(LocalTime.now())){
                zonedDateTime = zonedDateTime.plusHours(1);
            }
            return (int) zonedDateTime.toInstant().getEpochSecond();

        }

    }


    @Override
    public ScheduleConfigDTO convertScheduleConfigToDTO(ScheduleConfig scheduleConfig) {
        if (Objects.isNull(scheduleConfig)) {
            return null;
        }

        ScheduleConfigDTO scheduleConfigDTO = new ScheduleConfigDTO();
        scheduleConfigDTO.setId(scheduleConfig.getId());
        scheduleConfigDTO.setSwitchFlag(scheduleConfig.getSwitchFlag());

        if (Objects.equals(TaskScheduleType.CRON, scheduleConfig.getScheduleType())) {
            ScheduleConfig.CronConfig cronConfig = (ScheduleConfig.CronConfig) scheduleConfig.getConfig();
            scheduleConfigDTO.setCron(cronConfig.getCron());
        } else if (Objects.equals(TaskScheduleType.INTERVAL, scheduleConfig.getScheduleType())) {
            ScheduleConfig.IntervalConfig intervalConfig = (ScheduleConfig.IntervalConfig) scheduleConfig.getConfig();
            scheduleConfigDTO.setIntervalCnt((long) intervalConfig.getIntervalCnt());
            scheduleConfigDTO.setIntervalTimeUnit(convertTimeUnit(intervalConfig.getTimeUnit()));
            scheduleConfigDTO.setStartTime(intervalConfig.getStartTime());
        }

        return scheduleConfigDTO;
    }

    /**
     * HOUR, DAY and WEEK map across. Any other value, null included, falls back to SECOND.
     */
    private ScheduleIntervalTimeUnit convertTimeUnit(ScheduleConfig.TimeUnit timeUnit) {
        if (Objects.equals(timeUnit, ScheduleConfig.TimeUnit.HOUR)) {
            return ScheduleIntervalTimeUnit.HOUR;
        } else if (Objects.equals(timeUnit, ScheduleConfig.TimeUnit.DAY)) {
            return ScheduleIntervalTimeUnit.DAY;
        }  else if (Objects.equals(timeUnit, ScheduleConfig.TimeUnit.WEEK)) {
            return ScheduleIntervalTimeUnit.WEEK;
        }

        // todo 暂未兼容
        return ScheduleIntervalTimeUnit.SECOND;
    }

    /**
     * Inverse of convertTimeUnit with the same fallback: an unmapped or null unit becomes SECOND.
     */
    private ScheduleConfig.TimeUnit convertIntervalUnit(ScheduleIntervalTimeUnit intervalTimeUnit) {
        if (Objects.equals(intervalTimeUnit, ScheduleIntervalTimeUnit.HOUR)) {
            return ScheduleConfig.TimeUnit.HOUR;
        } else if (Objects.equals(intervalTimeUnit, ScheduleIntervalTimeUnit.DAY)) {
            return ScheduleConfig.TimeUnit.DAY;
        } else if (Objects.equals(intervalTimeUnit, ScheduleIntervalTimeUnit.WEEK)) {
            return ScheduleConfig.TimeUnit.WEEK;
        }

        return ScheduleConfig.TimeUnit.SECOND;
    }

    /**
     * Converts a count and unit to seconds. For example, 2 DAY gives 2*3600*24 = 172800, 1 WEEK
     * gives 604800, and any other unit treats the count as seconds.
     */
    private long convertIntervalSecond(ScheduleIntervalTimeUnit intervalTimeUnit, long intervalCnt ) {
        long seconds;
        if (Objects.equals(intervalTimeUnit, ScheduleIntervalTimeUnit.HOUR)) {
            seconds = intervalCnt * 60 * 60L;
        } else if (Objects.equals(intervalTimeUnit, ScheduleIntervalTimeUnit.DAY)) {
            seconds = intervalCnt * 60 * 60L * 24L;
        }else  if (Objects.equals(intervalTimeUnit, ScheduleIntervalTimeUnit.WEEK)) {
            seconds = intervalCnt * 60 * 60L * 24L * 7L;
        }else {
            seconds = intervalCnt;
        }
        return seconds;
    }


}
