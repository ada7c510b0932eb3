/*
 * Parameter for running the tasks of one workspace, carrying a workspace id, a process task type
 * and extra parameters as JSON inside the command.
 */
package com.rallavex.starmap.scheduler.process.command;

import com.rallavex.starmap.core.model.ProcessTaskType;

import java.util.Map;

import lombok.Data;

/**
 * 工作空间任务参数
 */
@Data
public class WorkSpaceTaskParam implements CommandParam {

    private static final long serialVersionUID = -1373925390153519140L;

    private String workspaceId;

    private ProcessTaskType processTaskType;

    private Map<String, Object> params;
}
