/*
 * Resolves per-task strategy values, preferring the task's own strategy config and falling back to
 * the global TaskProperties one field at a time. A task can therefore override its retry times
 * while still inheriting the stop threshold. The task itself must not be null.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.service.config.TaskProperties;

import java.util.Objects;

/**
 * 任务策略配置，其中可能配置从task配置中获取，也可能从全局配置获取。
 **/
public class TaskStrategyProperties {


    /**
     * task properties from global properties
     */
    private TaskProperties taskProperties;

    public TaskStrategyProperties(TaskProperties taskProperties) {
        this.taskProperties = taskProperties;
    }

    public long getStopThresholdSecond(Task task) {
        // The fallback applies when the whole strategy config is missing or only this field is
        // null.
        if (Objects.isNull(task.getStrategyConfig()) || Objects.isNull(task.getStrategyConfig().getStopThresholdSecond())) {
            return this.taskProperties.getStopThresholdSecond();
        }

        return task.getStrategyConfig().getStopThresholdSecond();
    }

    public int getRetryTimes(Task task) {
        if (Objects.isNull(task.getStrategyConfig()) || Objects.isNull(task.getStrategyConfig().getRetryTimes())) {
            return this.taskProperties.getRetryTimes();
        }

        // The boxed value is unboxed here and is already known to be non-null.
        return task.getStrategyConfig().getRetryTimes();
    }

    public int getRetryDelaySecond(Task task) {
        if (Objects.isNull(task.getStrategyConfig()) || Objects.isNull(task.getStrategyConfig().getRetryDelaySecond())) {
            return this.taskProperties.getRetryDelaySecond();
        }

        return task.getStrategyConfig().getRetryDelaySecond();
    }


}
