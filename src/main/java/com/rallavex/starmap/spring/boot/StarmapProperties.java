/*
 * Holds settings bound from the starmap prefix, grouped into task, trigger and service sections
 * plus a top-level queue prefix; nested keys such as starmap.task.retry-times land in the matching
 * nested object.
 */
package com.rallavex.starmap.spring.boot;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "starmap")
public class StarmapProperties {

    /**
     * task 参数配置
     */
    private TaskProperties task = new TaskProperties();

    /**
     * 引擎参数配置
     */
    private TriggerProperties trigger = new TriggerProperties();

    /**
     * service 参数配置
     */
    private ServiceProperties service = new ServiceProperties();

    /**
     * Bound from starmap.queue-prefix; there is no default, so it stays null when unset.
     */
    private String queuePrefix;

    /**
     * Numeric fields use wrapper types with no defaults, so any key left out of configuration
     * stays null rather than zero; the unit is given in each name.
     */
    @Data
    public static class TaskProperties {

        private Long taskDelaySeconds;

        private Long callbackTaskDelaySeconds;

        private Long recheckThresholdSecond;

        private Long stopThresholdSecond;

        private Long preExecuteExpiredSecond;

        private Integer retryTimes;

        private Integer retryDelaySecond;

    }

    @Data
    public static class TriggerProperties {

        /**
         * 启动延时
         */
        private Integer startupDelaySeconds;

        /**
         * 每轮调度的休眠间隔
         */
        private Integer schedulerIdleWaitTime;

        /**
         * 失火阈值
         */
        private Integer misfireThresholdTime;

        /**
         * 执行中失火阈值
         */
        private Integer executingMisfireThresholdTime;

        /**
         * 失火修复休眠间隔
         */
        private Integer misfireRecoverIdleWaitTime;

        /**
         * 一次调度的触发数量
         */
        private Integer batchTriggerCount;

    }

    @Data
    public static class ServiceProperties {

        /**
         * Bound from starmap.service.table-prefix; it is null when not configured.
         */
        private String tablePrefix;

    }

}
