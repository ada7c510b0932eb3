/*
 * Serializable settings bean; Lombok's @Data generates its accessors, equals, hashCode and
 * toString, and the boxed fields leave every setting nullable.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class StrategyConfigDTO implements Serializable {

    private static final long serialVersionUID = 5857587264139767363L;

    private Boolean scheduleExeMute;

    /**
     * Holds any mix of the nested enum's two constants; nothing here rejects duplicates or an
     * empty list.
     */
    private List<TriggerPostStrategyEnum> triggerPostStrategy;

    private Integer retryTimes;

    private Integer retryDelaySecond;

    private Integer stopThresholdSecond;
    
    public StrategyConfigDTO() {

    }

    public enum TriggerPostStrategyEnum {

        FAILED_CONTINUE,

        STOPPED_CONTINUE;

    }
}
