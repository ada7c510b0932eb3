/*
 * Mutable row holder for triggers with Lombok accessors; nextTriggerTime, prevTriggerTime,
 * startTime and endTime are Longs while gmtCreate and gmtUpdate are Dates, and type and status are
 * boxed Bytes.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 调度触发器表 task_quartz_trigger，时间字段为秒级时间戳
 */
@Data
public class TaskQuartzTriggerDO {

    private Long id;

    private Long scheduleId;

    private Byte type;

    private String memo;

    private Integer priority;

    private Long nextTriggerTime;

    private Long prevTriggerTime;

    private Byte status;

    private Long startTime;

    private Long endTime;

    private String data;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
