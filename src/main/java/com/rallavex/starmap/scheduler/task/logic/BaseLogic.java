/*
 * Abstract strategy for how a task is triggered inside a process, holding the context holder and
 * task service adapter that subclasses reach through getters. Subclasses decide whether a
 * triggered task may run, store and remove per-instance trigger metadata, list downstream tasks
 * after a run, and update process status when a task does not succeed. The single concrete step,
 * checkAndSetRunning, claims a run by saving the execution context.
 */
package com.rallavex.starmap.scheduler.task.logic;

import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.List;

/**
 * 任务在流程中的触发逻辑
 */
public abstract class BaseLogic {

    private final TaskContextHolder contextHolder;

    private final TaskServiceAdapter taskServiceAdapter;

    protected BaseLogic(TaskContextHolder contextHolder, TaskServiceAdapter taskServiceAdapter) {
        this.contextHolder = contextHolder;
        this.taskServiceAdapter = taskServiceAdapter;
    }

    public TaskContextHolder getContextHolder() {
        return contextHolder;
    }

    public TaskServiceAdapter getTaskServiceAdapter() {
        return taskServiceAdapter;
    }

    /**
     * 非并行任务的运行标记：保存上下文成功才可执行，同一任务已有运行中的上下文时返回 false
     */
    public boolean checkAndSetRunning(TaskExecutionContext tec) {
        // Returns exactly what trySaveContext reports; no other state is checked before the
        // context is stored.
        return contextHolder.trySaveContext(tec);
    }

    /**
     * 任务是否应执行
     */
    public abstract boolean shouldExecute(TaskExecutionContext tec);

    /**
     * 任务结束后的清理
     */
    public abstract void afterExecute(TaskExecutionContext tec, ExecutionResult exeResult);

    /**
     * 保存流程实例的触发元数据
     */
    public abstract void storeTriggerMeta(Long processId, TaskExecutionParam execParam, List<Long> startTaskList,
                                          List<Pair<Long, Long>> taskRelList);

    /**
     * 删除流程实例的触发元数据
     */
    public abstract void removeProcessMeta(Long processId);

    /**
     * 任务结束后需要触发的下游任务
     */
    public abstract List<Long> listPostTriggerTaskIds(TaskExecutionContext tec);

    /**
     * 流程实例是否已完成
     */
    public abstract boolean isProcessComplete(Long processInstanceId);

    /**
     * 更新下游任务的执行参数
     */
    public abstract void updateTaskExecution(TaskExecutionContext ctx);

    /**
     * 任务未成功时处理流程实例状态
     */
    public abstract void handleProcessStatus(StarmapTaskExecutor starmapTaskExecutor, Long processInstanceId,
                                             TaskExecutionContext tec, ExecutionResult exeResult);
}
