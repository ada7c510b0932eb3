/*
 * Consumes ProcessCommand messages and runs each one through the Processor registered for its
 * command type. execute looks up the processor and has it parse the JSON params. For the five run
 * commands it then loads or creates a TaskProcessInstance through prepareInstance before calling
 * process. Afterwards it writes back any status change, result data and process id, and on an
 * exception it stores FAILED, an end time and the error message on an instance that has an id.
 * Every instance read and write goes through the scheduler's service factory.
 */
package com.rallavex.starmap.scheduler.process;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageConsumer;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.command.CommandParam;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.process.processor.BranchTaskProcessor;
import com.rallavex.starmap.scheduler.process.processor.DagMultiTaskProcessor;
import com.rallavex.starmap.scheduler.process.processor.RecoverProcessInstanceProcessor;
import com.rallavex.starmap.scheduler.process.processor.RemoveProcessProcessor;
import com.rallavex.starmap.scheduler.process.processor.RunProcessProcessor;
import com.rallavex.starmap.scheduler.process.processor.SingleTaskProcessor;
import com.rallavex.starmap.scheduler.process.processor.TaskDeleteProcessor;
import com.rallavex.starmap.scheduler.process.processor.WorkspaceTaskProcessor;
import com.rallavex.starmap.service.TaskProcessInstanceService;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令执行器：按命令类型分发给命令处理器。
 * 运行任务的命令对应一个流程实例（命令 id 即流程实例 id），id 为空或 0 时新建。
 */
public class ProcessExecutor implements MessageConsumer<ProcessCommand> {

    private static final Logger log = LoggerFactory.getLogger(ProcessExecutor.class);

    /**
     * 需要流程实例的命令
     */
    private static final List<CommandType> INSTANCE_COMMANDS = Arrays.asList(CommandType.RUN_SINGLE_TASK,
            CommandType.RUN_BRANCH_TASK, CommandType.RUN_STATIC_MULTI_TASK, CommandType.RUN_PROCESS,
            CommandType.RUN_WORKSPACE_TASK);

    /**
     * Source of the service factory used for every instance read and write.
     */
    private final StarmapScheduler starmapScheduler;

    /**
     * EnumMap keyed by CommandType; each of the eight command types receives a processor in the
     * constructor.
     */
    private final Map<CommandType, Processor<? extends CommandParam>> processors = new EnumMap<>(CommandType.class);

    public ProcessExecutor(StarmapScheduler starmapScheduler) {
        this.starmapScheduler = starmapScheduler;
        // Processors are built here without dependencies; the BaseTaskProcessor subclasses need
        // theirs set through setters before they publish anything.
        processors.put(CommandType.RUN_SINGLE_TASK, new SingleTaskProcessor());
        processors.put(CommandType.RUN_BRANCH_TASK, new BranchTaskProcessor());
        processors.put(CommandType.RUN_STATIC_MULTI_TASK, new DagMultiTaskProcessor());
        processors.put(CommandType.DELETE_TASK, new TaskDeleteProcessor());
        processors.put(CommandType.RUN_PROCESS, new RunProcessProcessor());
        processors.put(CommandType.RECOVER_PROCESS, new RecoverProcessInstanceProcessor());
        processors.put(CommandType.REMOVE_PROCESS, new RemoveProcessProcessor());
        processors.put(CommandType.RUN_WORKSPACE_TASK, new WorkspaceTaskProcessor());
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect dispatch.
     */
    public Map<CommandType, Processor<? extends CommandParam>> getProcessors() {
        return processors;
    }

    @Override
    public void onMessage(Message<ProcessCommand> message) {
        // The returned result is dropped; a failure shows only in the log and in the instance
        // status.
        execute(message.getBody());
    }

    /**
     * 执行命令；异常只记录日志，并把流程实例置为失败
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ProcessResult execute(ProcessCommand command) {
        // Raw type, so any processor can accept the parsed CommandParam; a null command type also
        // finds no entry, because EnumMap returns null for a null key.
        Processor processor = processors.get(command.getCommandType());
        if (Objects.isNull(processor)) {
            log.error("no processor for command type:{}", command.getCommandType());
            // Returns before any instance is read or created.
            return new ProcessResult(false);
        }
        TaskProcessInstance instance = null;
        try {
            // Parsing runs before the instance exists, so a parse failure leaves nothing to mark
            // FAILED in the catch block.
            CommandParam param = processor.parseParam(command);
            if (INSTANCE_COMMANDS.contains(command.getCommandType())) {
                // May create the instance and write its id back onto the command, which the
                // processor then reads.
                instance = prepareInstance(command, param);
            }
            // Status before processing, for example EXECUTING for a new single-task instance; used
            // below to tell whether the processor changed it.
            Byte status = Objects.isNull(instance) ? null : instance.getStatus();
            ProcessResult result = processor.process(new ProcessContext<>(command, param, instance));
            // A status is written only when the processor changed the in-memory status and the
            // stored status still equals the status before processing. For example, before
            // EXECUTING, the processor sets COMPLETE and the database still says EXECUTING:
            // COMPLETE is written with an end time. If the database already says FAILED, the
            // status is not written.
            if (Objects.nonNull(instance)) {
                // 处理器改的状态只在库中状态未变时写入，已结束（如 COMPLETE）的实例不会改回 EXECUTING
                boolean changed = !Objects.equals(status, instance.getStatus()) && Objects.equals(status,
                        processInstanceService().getById(instance.getId()).getStatus());
                TaskProcessInstance update = new TaskProcessInstance();
                update.setId(instance.getId());
                update.setProcessId(instance.getProcessId());
                if (changed) {
                    update.setStatus(instance.getStatus());
                    if (Objects.equals(instance.getStatus(), ProcessInstanceStatus.COMPLETE.getValue())) {
                        // Only COMPLETE receives an end time here; other new statuses are written
                        // without one.
                        update.setEndTime(new Date());
                    }
                }
                // Empty result data leaves result unset on the update object.
                if (!result.getResultData().isEmpty()) {
                    update.setResult(result.getResultData());
                }
                // A non-null processId alone triggers the write; this is how a process id that
                // prepareInstance filled in for a reused RUN_PROCESS instance gets stored.
                if (changed || Objects.nonNull(update.getResult()) || Objects.nonNull(update.getProcessId())) {
                    processInstanceService().update(update);
                }
            }
            return result;
        } catch (Exception e) {
            log.error("execute command {} error", JsonUtils.toString(command), e);
            // instance is still null when parsing or prepareInstance threw, and in that case
            // nothing is written.
            if (Objects.nonNull(instance) && Objects.nonNull(instance.getId())) {
                TaskProcessInstance update = new TaskProcessInstance();
                update.setId(instance.getId());
                update.setStatus(ProcessInstanceStatus.FAILED.getValue());
                update.setEndTime(new Date());
                Map<String, Object> error = new HashMap<>();
                // The value is null when the exception carries no message.
                error.put("errorMsg", e.getMessage());
                update.setResult(error);
                update.setUpdateOperator(command.getOperator());
                processInstanceService().update(update);
            }
            return new ProcessResult(false);
        }
    }

    /**
     * 取得或新建命令的流程实例，并把实例 id 写回命令。
     * RUN_PROCESS 的实例保持 INIT，由处理器决定状态；其它命令的实例置为 EXECUTING。
     */
    private TaskProcessInstance prepareInstance(ProcessCommand command, CommandParam param) {
        // A null or 0 id means create. A nonzero id whose row is missing also falls through to
        // creation, and the new id replaces it on the command.
        TaskProcessInstance instance = null;
        if (Objects.nonNull(command.getId()) && command.getId() != 0L) {
            instance = processInstanceService().getById(command.getId());
        }
        boolean runProcess = command.getCommandType() == CommandType.RUN_PROCESS;
        if (Objects.isNull(instance)) {
            instance = new TaskProcessInstance();
            instance.setTenantId(command.getTenantId());
            instance.setRemark(command.getRemark());
            instance.setCommandType(command.getCommandType().name());
            if (Objects.nonNull(command.getTriggerType())) {
                instance.setTriggerType(command.getTriggerType().getValue());
            }
            // A TaskParam supplies the start task and a RunProcessParam the process id; other
            // parameter types set neither.
            if (param instanceof TaskParam) {
                instance.setStartTaskId(((TaskParam) param).getTaskId());
            }
            if (param instanceof RunProcessParam) {
                instance.setProcessId(((RunProcessParam) param).getProcessId());
            }
            // Null params become an empty mutable map, which the put below relies on.
            instance.setParam(Objects.isNull(command.getParams()) ? new HashMap<>()
                    : JsonUtils.toObject(command.getParams(), new TypeReference<Map<String, Object>>() {
                    }));
            if (runProcess) {
                // 流程内任务按 PROCESS_STATIC 逻辑运行，stop() 从这里读取
                instance.getParam().put("processTaskType", ProcessTaskType.PROCESS_STATIC.name());
            }
            instance.setStatus(runProcess ? ProcessInstanceStatus.INIT.getValue()
                    : ProcessInstanceStatus.EXECUTING.getValue());
            instance.setStartTime(new Date());
            instance.setCreateOperator(command.getOperator());
            instance.setUpdateOperator(command.getOperator());
            instance.setGmtCreate(new Date());
            instance.setGmtUpdate(new Date());
            processInstanceService().saveOrUpdate(instance);
            // Later steps key off this id; for example, BranchTaskProcessor stores trigger
            // metadata and tags the published context with command.getId().
            command.setId(instance.getId());
        } else if (Objects.equals(instance.getStatus(), ProcessInstanceStatus.INIT.getValue()) && !runProcess) {
            // 调用方预先保存的实例（如补数）在这里开始执行
            TaskProcessInstance update = new TaskProcessInstance();
            // Only the changed columns are set on the update object.
            update.setId(instance.getId());
            update.setCommandType(command.getCommandType().name());
            update.setStatus(ProcessInstanceStatus.EXECUTING.getValue());
            update.setStartTime(new Date());
            update.setUpdateOperator(command.getOperator());
            processInstanceService().update(update);
            // Mirrors the write into the in-memory copy so that execute's before-status is
            // EXECUTING rather than INIT. An existing instance in any other state is returned
            // unchanged.
            instance.setStatus(update.getStatus());
            instance.setCommandType(update.getCommandType());
        }
        // A reused RUN_PROCESS instance without a process id takes it from the parameter; execute
        // then stores it through its processId check.
        if (runProcess && Objects.isNull(instance.getProcessId()) && param instanceof RunProcessParam) {
            instance.setProcessId(((RunProcessParam) param).getProcessId());
        }
        return instance;
    }

    /**
     * Looked up on every call rather than kept in a field.
     */
    private TaskProcessInstanceService processInstanceService() {
        return starmapScheduler.getServiceFactory().getTaskProcessInstanceService();
    }
}
