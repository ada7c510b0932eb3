/*
 * Mutable row holder for task rows with Lombok accessors, equals and hashCode; pluginConfig,
 * strategyConfig and data are plain Strings, and isDelete is a boxed Boolean that may be null.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 任务表 task
 */
@Data
public class TaskDO {

    private Long id;

    private Long processId;

    private String guid;

    private String tenantId;

    private String workspaceId;

    private String type;

    private String pluginConfig;

    private String strategyConfig;

    private String data;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    private Boolean isDelete;
}
