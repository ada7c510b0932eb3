/*
 * Holds a task's plugin settings, currently one period-dependency config that says whether the
 * dependency is forced and which period type it uses. PeriodType gives each period two time
 * operations. shift moves a date by whole periods, and refine truncates a date to the start of its
 * period in the JVM default time zone. NONE keeps the base versions of both methods, which return
 * null, so a caller using NONE gets no date back.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 插件配置
 */
@Data
public class PluginConfigDTO implements Serializable {
    private static final long serialVersionUID = -3084526302888724448L;

    /**
     * 周期依赖配置
     */
    private PeriodDependencyConfig periodDependency;

    public enum PeriodType {
        NONE,
        HOUR {
            @Override
            public Date shift(Date date, int offset) {
                // Adds offset times 3600 seconds on the timeline, so 10:30 with offset -1 gives
                // 09:30 regardless of zone.
                Instant nextHour = date.toInstant().plus(offset, ChronoUnit.HOURS);
                return Date.from(nextHour);
            }

            @Override
            public Date refine(Date date) {
                final Instant instant = date.toInstant();
                // Truncates in the default zone, so 14:37:12.5 becomes 14:00:00.0 of the same
                // local hour.
                ZonedDateTime time = instant.atZone(ZoneId.systemDefault())
                        .withMinute(0)
                        .withSecond(0)
                        .withNano(0);
                return Date.from(time.toInstant());
            }
        },
        DAY {
            @Override
            public Date shift(Date date, int offset) {
                // Adds fixed 86400-second blocks, not calendar days, so across a daylight-saving
                // change the local clock hour shifts by one.
                Instant nextDay = date.toInstant().plus(offset, ChronoUnit.DAYS);
                return Date.from(nextDay);
            }

            @Override
            public Date refine(Date date) {
                final Instant instant = date.toInstant();
                ZonedDateTime time = instant.atZone(ZoneId.systemDefault())
                        .withHour(0)
                        .withMinute(0)
                        .withSecond(0)
                        .withNano(0);
                return Date.from(time.toInstant());
            }
        },
        MONTH {
            @Override
            public Date shift(Date date, int offset) {
                // Calendar arithmetic on local time: plusMonths clamps to the last valid day, so
                // the 31st of January plus 1 lands on the 28th or 29th of February.
                final LocalDateTime localDateTime = LocalDateTime
                        .ofInstant(date.toInstant(), ZoneId.systemDefault())
                        .plusMonths(offset);
                final Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
                return Date.from(instant);
            }

            @Override
            public Date refine(Date date) {
                final Instant instant = date.toInstant();
                // The 15th at 08:20 becomes the 1st at 00:00 local time.
                ZonedDateTime time = instant.atZone(ZoneId.systemDefault())
                        .withDayOfMonth(1)
                        .withHour(0)
                        .withMinute(0)
                        .withSecond(0)
                        .withNano(0);
                return Date.from(time.toInstant());
            }
        };

        /**
         * 时间推移
         * @param date 基础时间
         * @param offset 偏移量，如：-1， 1
         * @return 推移后的新时间
         */
        public Date shift(Date date, int offset) {
            // Only NONE reaches this base version, because it overrides neither method.
            return null;
        }

        /**
         * 精修，构建出标准时间
         * @param date 基础时间
         * @return 精修后的时间
         */
        public Date refine(Date date) {
            return null;
        }

    }

    /**
     * 周期依赖配置
     */
    @Data
    public static class PeriodDependencyConfig implements Serializable {
        private static final long serialVersionUID = -1965360749387257546L;
        /**
         * 是否为强依赖
         */
        private Boolean isForceDependency = false;

        /**
         * 周期类型，小时，天，月
         */
        private PeriodType periodType;

    }

}
