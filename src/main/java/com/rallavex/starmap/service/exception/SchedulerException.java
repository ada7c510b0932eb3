/*
 * Unchecked exception for scheduling failures that carries either a message or a wrapped cause,
 * but never an error code.
 */
package com.rallavex.starmap.service.exception;

/**
 * 服务调度异常，不带异常码的非受检异常
 */
public class SchedulerException extends RuntimeException {

    private static final long serialVersionUID = 2861519306722140418L;

    public SchedulerException(String message) {
        super(message);
    }

    public SchedulerException(Throwable cause) {
        super(cause);
    }
}
