/*
 * Holds one schedule setting: a cron expression, an on/off switch, an interval counted in time
 * units, hour and minute anchors, an avoid-time window and a start time.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.rallavex.tse.common.service.facade.constant.ScheduleIntervalTimeUnit;
import lombok.Data;

import java.io.Serializable;

/**
 * Every field is a boxed type, so each may be null when unset; Lombok generates the accessors,
 * equals, hashCode and toString.
 */
@Data
public class ScheduleConfigDTO implements Serializable {

    private static final long serialVersionUID = 8500139148913732L;

    /**
     * 配置id
     */
    private Long id;
    /**
     * cron表达式
     */
    private String cron;
    /**
     * 时间单位
     */
    private ScheduleIntervalTimeUnit intervalTimeUnit;
    /**
     * 调度开关
     */
    private Boolean switchFlag;
    /**
     * 每天几点
     */
    private Integer atHour;
    /**
     * 每小时几分
     */
    private Integer atMinute;
    /**
     * 间隔几时间单位
     */
    private Long intervalCnt;
    /**
     * 屏蔽时间
     */
    private ScheduleAvoidTimeDTO avoidTime;
    /**
     * 起始调度时间
     */
    private Integer startTime;
}
