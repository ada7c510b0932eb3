/*
 * Contract that ProcessExecutor calls in order: parseParam turns the command's JSON into P, then
 * process runs with a context that holds P and any instance.
 */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.scheduler.process.command.CommandParam;

/**
 * 命令处理器
 *
 * @param <P> 命令参数
 */
public interface Processor<P extends CommandParam> {

    /**
     * 处理命令
     */
    ProcessResult process(ProcessContext<P> processContext);

    /**
     * 从命令解析参数
     */
    P parseParam(ProcessCommand command);

    /**
     * 取消命令，默认不支持
     */
    default ProcessResult cancel(CancelCommand cancelCommand) {
        return new ProcessResult(false);
    }
}
