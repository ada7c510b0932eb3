/*
 * Mutable row holder for pre-execution rows; isExecuting is a Byte rather than a Boolean, so it
 * holds a numeric value.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 任务预执行表 task_pre_execution，processId 为流程实例 id
 */
@Data
public class TaskPreExecutionDO {

    private Long id;

    private Long taskId;

    private Byte isExecuting;

    private String ctxId;

    private Long processId;

    private String processTaskType;

    private String postTaskIds;

    private String params;

    private Date gmtCreate;
}
