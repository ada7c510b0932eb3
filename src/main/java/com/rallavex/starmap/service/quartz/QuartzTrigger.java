package com.rallavex.starmap.service.quartz;

import com.rallavex.starmap.core.model.TaskQuartzTrigger;

/**
 * 定时触发回调，由 QuartzTriggerScheduler 在触发时间到达时调用
 */
public interface QuartzTrigger {

    /**
     * 触发，trigger 已带上调度配置 scheduleConfig
     */
    void trigger(TaskQuartzTrigger trigger);
}
