/*
 * Describes how a process reacts to failed or stopped tasks and whether it may run in parallel.
 * Stored under the PROCESS_STRATEGY key and rebuilt by parse.
 */
package com.rallavex.starmap.core.model;

import com.rallavex.starmap.common.utils.JsonUtils;
import lombok.Data;

@Data
public class ProcessStrategy {

    public static final String PROCESS_STRATEGY = "PROCESS_STRATEGY";

    /**
     * 流程任务失败时的处理策略
     */
    private FailedStrategy strategyOnTaskFailed;

    /**
     * 流程任务终止的处理策略
     */
    private StoppedStrategy strategyOnTaskStopped;

    /**
     * 是否允许任务流并行
     */
    private Boolean enableParallel;

    /**
     * Both strategies default to stopping; enableParallel is left null.
     */
    public ProcessStrategy() {
        this.strategyOnTaskFailed = FailedStrategy.STOP_ON_FAILED;
        this.strategyOnTaskStopped = StoppedStrategy.STOP_ON_TASK_STOPPED;
    }

    public enum FailedStrategy {
        /**
         * 当前流程任务失败后，停止
         */
        STOP_ON_FAILED,

    }

    public enum StoppedStrategy {
        /**
         * 当前流程任务终止后，停止
         */
        STOP_ON_TASK_STOPPED,
    }

    /**
     * A null input gives the defaults. Anything else is serialized to JSON and read back, so a Map
     * with matching property names converts as well.
     */
    public static ProcessStrategy parse(Object obj) {
        if (obj == null) {
            return new ProcessStrategy();
        }

        return JsonUtils.toObject(JsonUtils.toString(obj), ProcessStrategy.class);
    }
}
