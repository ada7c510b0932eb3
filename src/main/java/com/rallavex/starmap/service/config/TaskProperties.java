package com.rallavex.starmap.service.config;

import lombok.Data;

/**
 * 任务配置
 */
@Data
public class TaskProperties {
    /**
     * 任务扫描时间间隔
     */
    private long taskDelaySeconds = 90L;

    /**
     * 回调任务扫描时间间隔
     */
    private long callbackTaskDelaySeconds = 90L;

    /**
     * 任务重新扫描的阈值
     */
    private long recheckThresholdSecond = 10 * callbackTaskDelaySeconds;

    /**
     * 中断任务处理线程的边界值
     */
    private long stopThresholdSecond = 3 * 60 * 60L;

    /**
     * 任务预执行超时间隔
     */
    private long preExecuteExpiredSecond = 24 * 60 * 60L;

    /**
     * 执行重试次数
     */
    private Integer retryTimes = 1;

    /**
     * 执行重试时间间隔
     */
    private Integer retryDelaySecond = -1;

}
