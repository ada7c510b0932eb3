/*
 * Groups per-task settings: schedule muting, downstream trigger strategies, process task type,
 * retry count and delay, and stop threshold.
 */
package com.rallavex.starmap.core.model;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 策略配置
 *
 */
@Data
public class StrategyConfig implements Serializable {

    /**
     * A fixed id stops the runtime from deriving one from the class shape, so changing fields
     * doesn't by itself break deserialization.
     */
    private static final long serialVersionUID = 8942709952915977499L;

    /**
     * 是否调度消音
     */
    private Boolean scheduleExeMute;

    /**
     * 任务结果触发到下游的策略
     */
    private List<TriggerPostStrategyEnum> triggerPostStrategy;

    /**
     * 任务流中的执行类型
     */
    private ProcessTaskType processTaskType;

    /**
     * 失败重试次数
     */
    private Integer retryTimes;

    /**
     * 失败重试间隔时间（秒）
     */
    private Integer retryDelaySecond;

    /**
     * 运行停止阈值（秒）
     */
    private Integer stopThresholdSecond;
}
