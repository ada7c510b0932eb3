/*
 * Scope of a delete-task command: tenant, workspace, guidPrefix and explicit task ids, serialized
 * as JSON inside the command.
 */
package com.rallavex.starmap.scheduler.process.command;

import java.util.List;

import lombok.Data;

/**
 * 删除任务参数
 */
@Data
public class TaskDeleteParam implements CommandParam {

    private static final long serialVersionUID = 7731626226468906474L;

    private String tenantId;

    private String workspaceId;

    private String guidPrefix;

    private List<Long> taskIds;
}
