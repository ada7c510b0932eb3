package com.rallavex.starmap.core.model;

/**
 * 任务执行状态
 */
public enum TaskExeStatus {
    /**
     * 执行之前的状态（初始化、未执行）
     */
    NO_EXECUTED,
    /**
     * 执行后成功
     */
    SUCCESS,
    /**
     * 执行后失败
     */
    FAILED,
    /**
     * 终止
     */
    STOPPED,
    /**
     * 挂起
     */
    HANG_UP,
    /**
     * 丢弃
     */
    DISCARDED
}
