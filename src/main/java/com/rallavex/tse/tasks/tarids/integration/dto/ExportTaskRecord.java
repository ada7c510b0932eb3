/*
 * Serializable record of one export task run, with a record id, state name, duration, create and
 * update times, and an error message. Lombok generates its accessors.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 导出任务的一次运行记录（引擎返回的 data）
 */
@Data
public class ExportTaskRecord implements Serializable {

    private static final long serialVersionUID = 2473590184311506631L;

    private String id;

    /**
     * TardisEngineConstant.ExportTaskRecordState 的名称
     */
    private String state;

    /**
     * 运行时长（毫秒）
     */
    private Long duration;

    private Date createTime;

    private Date updateTime;

    private String errorMsg;
}
