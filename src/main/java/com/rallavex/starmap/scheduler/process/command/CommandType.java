package com.rallavex.starmap.scheduler.process.command;

/**
 * 命令类型，以 name() 存入流程实例
 */
public enum CommandType {

    /**
     * 运行单个任务
     */
    RUN_SINGLE_TASK,

    /**
     * 运行任务及其下游分支
     */
    RUN_BRANCH_TASK,

    /**
     * 运行起止任务之间的 DAG
     */
    RUN_STATIC_MULTI_TASK,

    /**
     * 删除任务
     */
    DELETE_TASK,

    /**
     * 运行流程
     */
    RUN_PROCESS,

    /**
     * 恢复流程实例
     */
    RECOVER_PROCESS,

    /**
     * 移除流程实例元数据
     */
    REMOVE_PROCESS,

    /**
     * 运行工作空间下的任务
     */
    RUN_WORKSPACE_TASK
}
