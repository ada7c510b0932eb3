package com.rallavex.starmap.core.model;

/**
 * 任务流中任务的执行类型
 */
public enum ProcessTaskType {

    /**
     * 可合并任务
     * 可拆分为离线任务（执行任务）+在线任务（流式协调）
     */
    MERGEABLE,

    /**
     * 静态任务
     * 禁止与流内任务合并
     */
    STATIC,

    /**
     * 任务流内已执行过的静态任务拷贝
     */
    PROCESS_STATIC
}
