/*
 * Mutable row holder for process instances with Lombok accessors; it refers to processId and
 * startTaskId, keeps triggerType and status as boxed Bytes, and commandType, param and result as
 * Strings.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 流程实例表 task_process_instance
 */
@Data
public class TaskProcessInstanceDO {

    private Long id;

    private Long processId;

    private String tenantId;

    private String remark;

    private Long startTaskId;

    private Byte triggerType;

    private String commandType;

    private Byte status;

    private Date startTime;

    private Date endTime;

    private String param;

    private String result;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
