/*
 * Holds the outcome of one task run: its status, its output value, failure details, and whether a
 * callback should fire and after how long. Callers get an ExeResultBuilder from one of the static
 * factories, which presets the status, then chain further setters and call build(). toResult then
 * turns the result into a TaskInstanceResult stamped with the current trace id. The builder
 * mutates a single instance and build returns that same instance, so builder calls made after
 * build still change the returned object.
 */
package com.rallavex.starmap.core.model;

import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.common.utils.TraceContext;
import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

/**
 * 任务执行结果
 */
@Data
public class ExecutionResult implements Serializable {
    private static final long serialVersionUID = 199208254945831217L;

    /**
     * 任务执行的结果
     */
    private TaskExeStatus taskExeStatus;

    /**
     * 任务执行后的出参
     */
    private Object result;

    /**
     * 任务执行失败的原因
     */
    private String errorMsg;

    /**
     * 任务执行产生异常时
     */
    private Throwable throwable;

    /**
     * 是否触发回调
     */
    private Boolean shouldCallback;

    /**
     * 延迟时间（单位秒）
     */
    private Long delaySeconds;

    public static ExeResultBuilder builder() {
        return new ExeResultBuilder();
    }

    public static ExeResultBuilder failed() {
        return new ExeResultBuilder().failed();
    }

    public static ExeResultBuilder success() {
        return new ExeResultBuilder().success();
    }

    public static ExeResultBuilder noExecuted() {
        return new ExeResultBuilder().noExecuted();
    }

    /**
     * Only this factory presets a callback: shouldCallback becomes true with a null delay. The
     * other factories leave both shouldCallback and delaySeconds null.
     */
    public static ExeResultBuilder hangUp() {
        return new ExeResultBuilder().hangUp().shouldCallback(true, null);
    }

    public static ExeResultBuilder discarded() {
        return new ExeResultBuilder().discarded();
    }

    public static ExeResultBuilder stopped() {
        return new ExeResultBuilder().stopped();
    }

    /**
     * Only data, error text and the exception message are carried over; status, callback flag and
     * delay are dropped. The trace id is whatever TraceContext reports at the moment of the call,
     * not when the result was built.
     */
    public TaskInstanceResult toResult() {
        TaskInstanceResult result = new TaskInstanceResult();
        result.setTraceId(TraceContext.getTraceId());
        result.setData(this.result);

        // Error text is copied only when hasLength accepts it; otherwise the target keeps its
        // default.
        if (StringUtils.hasLength(errorMsg)) {
            result.setErrorMsg(errorMsg);
        }
        if (Objects.nonNull(throwable)) {
            // Only the message string survives, not the exception type or stack; an exception
            // built without a message yields null here.
            result.setThrowable(throwable.getMessage());
        }

        return result;
    }

    public static class ExeResultBuilder {
        /**
         * Created once in the constructor and written by every setter below; build hands it out
         * without copying.
         */
        private final ExecutionResult executionResult;

        /**
         * Package-private, so code outside this package gets builders only through the static
         * factories on ExecutionResult.
         */
        ExeResultBuilder() {
            executionResult = new ExecutionResult();
        }

        public ExeResultBuilder result(Object result) {
            executionResult.setResult(result);
            return this;
        }

        public ExeResultBuilder failed() {
            executionResult.setTaskExeStatus(TaskExeStatus.FAILED);
            return this;
        }

        public ExeResultBuilder noExecuted() {
            executionResult.setTaskExeStatus(TaskExeStatus.NO_EXECUTED);
            return this;
        }

        public ExeResultBuilder success() {
            executionResult.setTaskExeStatus(TaskExeStatus.SUCCESS);
            return this;
        }

        public ExeResultBuilder hangUp() {
            executionResult.setTaskExeStatus(TaskExeStatus.HANG_UP);
            return this;
        }

        public ExeResultBuilder stopped() {
            executionResult.setTaskExeStatus(TaskExeStatus.STOPPED);
            return this;
        }

        public ExeResultBuilder discarded() {
            executionResult.setTaskExeStatus(TaskExeStatus.DISCARDED);
            return this;
        }

        /**
         * Overwrites any status a factory preset; the last status call before build wins.
         */
        public ExeResultBuilder taskExeStatus(TaskExeStatus status) {
            executionResult.setTaskExeStatus(status);
            return this;
        }

        public ExeResultBuilder throwable(Throwable throwable) {
            executionResult.setThrowable(throwable);
            return this;
        }

        /**
         * Sets both fields together, so a null delay also clears any earlier delay, as hangUp does
         * when it passes null.
         */
        public ExeResultBuilder shouldCallback(boolean shouldCallback, Long delaySeconds) {
            executionResult.setShouldCallback(shouldCallback);
            executionResult.setDelaySeconds(delaySeconds);
            return this;
        }

        public ExeResultBuilder errorMsg(String errorMsg) {
            executionResult.setErrorMsg(errorMsg);
            return this;
        }

        public ExecutionResult build() {
            return executionResult;
        }
    }
}
