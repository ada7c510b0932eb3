/*
 * Plug-in contract for running tasks of given types: supportTaskType names the types handled and
 * execute does the work. The default hooks make init and after do nothing, checkComplete succeed
 * at once, stop return null and parallel runs allowed.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.Set;

/**
 * 任务处理器：按任务类型执行任务
 */
public interface TaskProcessor {

    /**
     * 支持的任务类型
     */
    Set<String> supportTaskType();

    /**
     * 执行任务
     */
    ExecutionResult execute(TaskExecutionContext tec);

    /**
     * 执行前初始化
     */
    default void init(TaskExecutionContext tec) {
    }

    /**
     * 挂起任务的完成检查，默认直接成功
     */
    default ExecutionResult checkComplete(TaskExecutionContext tec) {
        return ExecutionResult.success().build();
    }

    /**
     * 停止任务，可返回 null
     */
    default ExecutionResult stop(TaskExecutionContext tec) {
        // Callers of stop must handle the null this default returns.
        return null;
    }

    /**
     * 是否允许同一任务并行执行
     */
    default boolean parallel(TaskExecutionContext tec) {
        // Allows the same task to run in parallel unless an implementation overrides this.
        return true;
    }

    /**
     * 任务结束后调用
     */
    default void after(TaskExecutionContext tec, ExecutionResult exeResult) {
    }
}
