/*
 * Mutable row holder for task instances with Lombok accessors; it carries taskId, processId and
 * ctxId alongside a boxed Byte status and a boxed Integer retryCnt, either of which may be null.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 任务实例表 task_instance
 */
@Data
public class TaskInstanceDO {

    private Long id;

    private String tenantId;

    private String workspaceId;

    private String ctxId;

    private Long processId;

    private Long taskId;

    private Byte status;

    private String processInstanceIds;

    private String postTaskIds;

    private Integer retryCnt;

    private Date startTime;

    private Date endTime;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    private String param;

    private String result;
}
