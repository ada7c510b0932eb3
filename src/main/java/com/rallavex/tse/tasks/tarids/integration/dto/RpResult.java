/*
 * Serializable Lombok holder for the outcome of one rp execution. Its state checks compare
 * materializationState with the names in TardisEngineConstant.MaterializationState.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineConstant;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import org.springframework.util.StringUtils;

@Data
public class RpResult implements Serializable {

    private static final long serialVersionUID = -4028250993256326730L;

    private boolean reqSuccess;
    private String rpId;
    private String failureInfo;

    private String materializationState;

    private String materializationId;

    private Date startedAt;
    private Date endedAt;

    /**
     * 请求重试次数
     */
    private int retryTimes;
    /**
     * 请求重试中轮询次数
     */
    private int pollingTimeCount;

    /**
     * 判断是否已执行结束(不区分成功/失败)
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isFinished() {
        // A null or empty state counts as not finished, as RUNNING does. Any other value,
        // including CANCELED and unrecognised strings, counts as finished.
        if (StringUtils.isEmpty(materializationState)
            || TardisEngineConstant.MaterializationState.RUNNING.name().equals(materializationState)) {
            return false;
        }
        return true;
    }

    /**
     * This check carries neither of the serialization exclusions that isFinished and isSuccess
     * have.
     */
    public boolean isCanceled() {
        if (TardisEngineConstant.MaterializationState.CANCELED.name().equals(materializationState)) {
            return true;
        }
        return false;
    }

    /**
     * 是否执行成功
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isSuccess() {
        // Only DONE counts as success. A null state gives false because equals is called on the
        // constant.
        return TardisEngineConstant.MaterializationState.DONE.name().equals(materializationState);
    }
}
