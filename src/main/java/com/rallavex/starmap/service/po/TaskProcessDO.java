/*
 * Mutable row holder for task processes; it has the id, tenantId, workspaceId, name and status
 * fields that TaskProcessQuery filters by, plus create, update and delete operators.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 任务流程表 task_process
 */
@Data
public class TaskProcessDO {

    private Long id;

    private String tenantId;

    private String workspaceId;

    private String name;

    private Byte status;

    private String data;

    private String pluginConfig;

    private String strategyConfig;

    private String createOperator;

    private String updateOperator;

    private String deleteOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
