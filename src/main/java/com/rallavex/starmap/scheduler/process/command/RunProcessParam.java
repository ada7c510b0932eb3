/*
 * Parameter of a RUN_PROCESS command; ProcessExecutor copies processId onto the new or reused
 * process instance.
 */
package com.rallavex.starmap.scheduler.process.command;

import java.util.Map;

import lombok.Data;

/**
 * 运行流程参数
 */
@Data
public class RunProcessParam implements CommandParam {

    private static final long serialVersionUID = 4063342880566214409L;

    private Long processId;

    private Map<String, Object> params;
}
