/*
 * Static helper returning a trigger's next firing second from its ScheduleConfig: CRON configs go
 * through Quartz CronExpression, INTERVAL configs advance in fixed multiples from startTime, and a
 * missing config or any other type returns null.
 */
package com.rallavex.starmap.service.quartz;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.core.model.TaskScheduleType;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import org.quartz.CronExpression;

/**
 * 触发时间计算，时间均为秒级时间戳
 */
public final class TriggerUtil {

    private TriggerUtil() {
    }

    /**
     * 计算下次触发时间：从未触发（prevTriggerTime 为 0）时取不早于 startTime 和当前时间的第一个时间，
     * 否则取严格晚于 prevTriggerTime 的第一个时间。没有下次触发时返回 null。
     */
    public static Long calculateNextTriggerTime(TaskQuartzTrigger trigger) {
        ScheduleConfig scheduleConfig = trigger.getScheduleConfig();
        if (scheduleConfig == null || scheduleConfig.getConfig() == null) {
            return null;
        }
        long startTime = trigger.getStartTime() == null ? 0L : trigger.getStartTime();
        long prevTime = trigger.getPrevTriggerTime() == null ? 0L : trigger.getPrevTriggerTime();
        // 返回值严格大于 after
        long after = prevTime > 0 ? prevTime : Math.max(startTime, Instant.now().getEpochSecond()) - 1;
        if (Objects.equals(scheduleConfig.getScheduleType(), TaskScheduleType.CRON)) {
            String cron = ((ScheduleConfig.CronConfig) scheduleConfig.getConfig()).getCron();
            try {
                // Seconds become milliseconds for CronExpression, which uses the JVM default time
                // zone here; the result is truncated back to seconds.
                Date next = new CronExpression(cron).getNextValidTimeAfter(new Date(after * 1000L));
                return next == null ? null : next.getTime() / 1000L;
            } catch (ParseException e) {
                throw new IllegalArgumentException("invalid cron: " + cron, e);
            }
        } else if (Objects.equals(scheduleConfig.getScheduleType(), TaskScheduleType.INTERVAL)) {
            ScheduleConfig.IntervalConfig config = (ScheduleConfig.IntervalConfig) scheduleConfig.getConfig();
            if (config.getIntervalCnt() == null || config.getIntervalCnt() <= 0) {
                return null;
            }
            // Worked: intervalCnt 2 with HOUR gives 7200 seconds; the long cast keeps the product
            // out of int range.
            long interval = (long) config.getIntervalCnt() * unitSeconds(config.getTimeUnit());
            // 按 startTime + k * interval 对齐
            if (after < startTime) {
                return startTime;
            }
            // Worked: startTime 1000, interval 60, after 1130 gives floorDiv 2 and 1180; after
            // 1120, itself a slot, also gives 1180, keeping the result strictly later.
            return startTime + (Math.floorDiv(after - startTime, interval) + 1) * interval;
        }
        return null;
    }

    private static long unitSeconds(ScheduleConfig.TimeUnit timeUnit) {
        if (Objects.equals(timeUnit, ScheduleConfig.TimeUnit.HOUR)) {
            return 3600L;
        } else if (Objects.equals(timeUnit, ScheduleConfig.TimeUnit.DAY)) {
            return 24 * 3600L;
        } else if (Objects.equals(timeUnit, ScheduleConfig.TimeUnit.WEEK)) {
            return 7 * 24 * 3600L;
        }
        // Any other unit, including null, counts as one second.
        return 1L;
    }
}
