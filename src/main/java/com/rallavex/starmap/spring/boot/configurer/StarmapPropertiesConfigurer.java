/*
 * Copies values from StarmapProperties into the holders StarmapConfig exposes, group by group for
 * task, trigger and service settings, then the top-level queue prefix. A null group is skipped
 * entirely, and within a group set leaves each null value to whatever StarmapConfig already held.
 * When a group is present its holder must be non-null, since each bound method reference such as
 * taskProperties::setRetryTimes is evaluated even when the value passed with it is null.
 */
package com.rallavex.starmap.spring.boot.configurer;

import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.config.StarmapConfigurer;
import com.rallavex.starmap.service.config.ServiceProperties;
import com.rallavex.starmap.service.config.TaskProperties;
import com.rallavex.starmap.service.config.TriggerProperties;
import com.rallavex.starmap.spring.boot.StarmapProperties;

import java.util.function.Consumer;

/**
 * 将 starmap.* 配置写入 StarmapConfig，只覆盖配置了的值
 */
public class StarmapPropertiesConfigurer implements StarmapConfigurer {

    private final StarmapProperties starmapProperties;

    public StarmapPropertiesConfigurer(StarmapProperties starmapProperties) {
        this.starmapProperties = starmapProperties;
    }

    @Override
    public void configure(StarmapConfig starmapConfig) {
        StarmapProperties.TaskProperties task = starmapProperties.getTask();
        // Fetched before the null check but dereferenced only inside it, so an absent task group
        // tolerates a null holder.
        TaskProperties taskProperties = starmapConfig.getTaskProperties();
        if (task != null) {
            set(task.getTaskDelaySeconds(), taskProperties::setTaskDelaySeconds);
            set(task.getCallbackTaskDelaySeconds(), taskProperties::setCallbackTaskDelaySeconds);
            set(task.getRecheckThresholdSecond(), taskProperties::setRecheckThresholdSecond);
            set(task.getStopThresholdSecond(), taskProperties::setStopThresholdSecond);
            set(task.getPreExecuteExpiredSecond(), taskProperties::setPreExecuteExpiredSecond);
            set(task.getRetryTimes(), taskProperties::setRetryTimes);
            set(task.getRetryDelaySecond(), taskProperties::setRetryDelaySecond);
        }

        StarmapProperties.TriggerProperties trigger = starmapProperties.getTrigger();
        TriggerProperties triggerProperties = starmapConfig.getTriggerProperties();
        if (trigger != null) {
            set(trigger.getStartupDelaySeconds(), triggerProperties::setStartupDelaySeconds);
            set(trigger.getSchedulerIdleWaitTime(), triggerProperties::setSchedulerIdleWaitTime);
            set(trigger.getMisfireThresholdTime(), triggerProperties::setMisfireThresholdTime);
            set(trigger.getExecutingMisfireThresholdTime(), triggerProperties::setExecutingMisfireThresholdTime);
            set(trigger.getMisfireRecoverIdleWaitTime(), triggerProperties::setMisfireRecoverIdleWaitTime);
            set(trigger.getBatchTriggerCount(), triggerProperties::setBatchTriggerCount);
        }

        StarmapProperties.ServiceProperties service = starmapProperties.getService();
        ServiceProperties serviceProperties = starmapConfig.getServiceProperties();
        if (service != null) {
            set(service.getTablePrefix(), serviceProperties::setTablePrefix);
        }

        set(starmapProperties.getQueuePrefix(), starmapConfig::setQueuePrefix);
    }

    /**
     * 值为null时保留默认值
     */
    private static <T> void set(T value, Consumer<T> setter) {
        // Only null is skipped, so any non-null value, even a zero, replaces the existing one.
        if (value != null) {
            setter.accept(value);
        }
    }
}
