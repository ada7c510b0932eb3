/*
 * Turns one trigger context into a process command and publishes it. Operator, trigger type and
 * tenant are copied in every case, and the remark names the trigger type. A process id yields
 * RUN_PROCESS; otherwise a task id yields RUN_BRANCH_TASK carrying the process task type; with
 * neither, nothing is published.
 */
package com.rallavex.starmap.scheduler.trigger;

import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.scheduler.process.command.TaskParam;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把触发上下文转换为命令并发布：流程触发为 RUN_PROCESS，任务触发为 RUN_BRANCH_TASK
 */
public class CommandTrigger {

    private static final Logger log = LoggerFactory.getLogger(CommandTrigger.class);

    private final CommandPublisher commandPublisher;

    public CommandTrigger(CommandPublisher commandPublisher) {
        this.commandPublisher = commandPublisher;
    }

    public void trigger(TriggerContext triggerContext) {
        ProcessCommand.ProcessCommandBuilder builder = ProcessCommand.builder()
                .operator(triggerContext.getOperator())
                .triggerType(triggerContext.getTriggerType())
                .tenantId(triggerContext.getTenantId())
                .remark("trigger by " + triggerContext.getTriggerType());
        // The process id is checked first, so when both ids are set the task id is ignored.
        if (Objects.nonNull(triggerContext.getProcessId())) {
            RunProcessParam param = new RunProcessParam();
            param.setProcessId(triggerContext.getProcessId());
            param.setParams(triggerContext.getParams());
            builder.commandType(CommandType.RUN_PROCESS).commandParam(param);
        } else if (Objects.nonNull(triggerContext.getTaskId())) {
            TaskParam param = new TaskParam();
            param.setTaskId(triggerContext.getTaskId());
            param.setProcessTaskType(triggerContext.getProcessTaskType());
            param.setParams(triggerContext.getParams());
            builder.commandType(CommandType.RUN_BRANCH_TASK).commandParam(param);
        } else {
            // Only a warning is logged; the caller gets no exception or return value to show that
            // no command was sent.
            log.warn("trigger context has no task or process:{}", triggerContext);
            return;
        }
        commandPublisher.publishCommand(builder.build());
    }
}
