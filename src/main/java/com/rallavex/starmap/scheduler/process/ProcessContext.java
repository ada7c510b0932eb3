/*
 * Holder that ProcessExecutor passes to a Processor, bundling the command, its parsed parameter
 * and the process instance; each field is set once in the constructor.
 */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.scheduler.process.command.CommandParam;

/**
 * 命令处理上下文：命令、解析后的参数和流程实例
 */
public class ProcessContext<P extends CommandParam> {

    private final ProcessCommand command;

    private final P param;

    /**
     * Null for command types outside ProcessExecutor's INSTANCE_COMMANDS, such as DELETE_TASK.
     */
    private final TaskProcessInstance process;

    public ProcessContext(ProcessCommand command, P param, TaskProcessInstance process) {
        this.command = command;
        this.param = param;
        this.process = process;
    }

    public ProcessCommand getCommand() {
        return command;
    }

    public P getParam() {
        return param;
    }

    public TaskProcessInstance getProcess() {
        return process;
    }
}
