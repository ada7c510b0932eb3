/*
 * Mutable row holder for schedule settings with Lombok accessors; it holds taskId and processId,
 * keeps config as a String, and has boxed Boolean switchFlag and isDelete flags.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 调度配置表 task_quartz_schedule
 */
@Data
public class TaskQuartzScheduleDO {

    private Long id;

    private Long taskId;

    private Long processId;

    private Byte type;

    private String config;

    private Boolean switchFlag;

    private Boolean isDelete;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
