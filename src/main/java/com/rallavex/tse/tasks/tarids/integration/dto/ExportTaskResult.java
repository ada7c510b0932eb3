/*
 * Serializable export result kept in the task instance result. It holds the engine record fields
 * plus retry and polling counters. The is* methods derive status from the state name and are
 * excluded from both Jackson and fastjson output, so serialized results carry only the stored
 * fields.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineConstant;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import org.springframework.util.StringUtils;

/**
 * 导出任务执行结果，保存在任务实例结果中
 */
@Data
public class ExportTaskResult implements Serializable {

    private static final long serialVersionUID = -5316960407321519475L;

    private String recordId;

    private String state;

    private Long duration;

    private Date createTime;

    private Date updateTime;

    private String errorMsg;

    /**
     * 请求重试次数
     */
    private int retryTimes;

    /**
     * 轮询次数
     */
    private int pollingTimeCount;

    /**
     * 是否已执行结束(不区分成功/失败/取消)
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isFinished() {
        // Finished means a non-empty state other than RUNNING. So null or "" gives false,
        // "RUNNING" gives false, and "SUCCESS" or any unknown name gives true.
        return StringUtils.hasLength(state) && !TardisEngineConstant.ExportTaskRecordState.RUNNING.name().equals(state);
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isSuccess() {
        // This is an exact, case-sensitive name match, so a null state gives false here and in the
        // other two status checks.
        return TardisEngineConstant.ExportTaskRecordState.SUCCESS.name().equals(state);
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isCanceled() {
        return TardisEngineConstant.ExportTaskRecordState.CANCELED.name().equals(state);
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isFailed() {
        return TardisEngineConstant.ExportTaskRecordState.FAILED.name().equals(state);
    }
}
