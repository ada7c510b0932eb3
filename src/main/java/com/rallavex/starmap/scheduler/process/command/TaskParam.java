/*
 * Parameter for single-task and branch runs; ProcessExecutor stores taskId as the new instance's
 * start task, and a null processTaskType makes BranchTaskProcessor use the task's own.
 */
package com.rallavex.starmap.scheduler.process.command;

import com.rallavex.starmap.core.model.ProcessTaskType;

import java.util.Map;

import lombok.Data;

/**
 * 单任务/分支任务参数
 */
@Data
public class TaskParam implements CommandParam {

    private static final long serialVersionUID = 5468921541380170329L;

    private Long taskId;

    private ProcessTaskType processTaskType;

    private Map<String, Object> params;
}
