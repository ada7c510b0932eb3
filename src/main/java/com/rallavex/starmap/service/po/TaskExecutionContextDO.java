/*
 * Mutable row holder for execution contexts with Lombok accessors; its id is a String while taskId
 * and taskInstanceId are Longs, and triggerTime and lastCheckTime are Dates rather than epoch
 * numbers.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 任务执行上下文表 task_execution_context
 */
@Data
public class TaskExecutionContextDO {

    private String id;

    private Long taskId;

    private String parallelNo;

    private String processInstanceIds;

    private String taskType;

    private Date triggerTime;

    private Date lastCheckTime;

    private String params;

    private String options;

    private Long taskInstanceId;

    private String operator;

    private String processTaskType;
}
