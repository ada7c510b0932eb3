package com.rallavex.starmap.service.config;

import lombok.Data;

/**
 * 定时触发配置，时间单位均为秒
 */
@Data
public class TriggerProperties {
    /**
     * 启动延时
     */
    private int startupDelaySeconds = 10;

    /**
     * 每轮调度的休眠间隔，也是每轮提前取出触发器的时间窗口
     */
    private int schedulerIdleWaitTime = 5;

    /**
     * 失火阈值：下次触发时间早于 now - 阈值 的触发器不再触发
     */
    private int misfireThresholdTime = 60;

    /**
     * 执行中失火阈值：执行中状态超过该时长的触发器被修复
     */
    private int executingMisfireThresholdTime = 300;

    /**
     * 失火修复休眠间隔
     */
    private int misfireRecoverIdleWaitTime = 60;

    /**
     * 一次调度的触发数量
     */
    private int batchTriggerCount = 20;
}
