/*
 * Fires database-held triggers once start runs. One pool thread runs triggerLoop, which repeatedly
 * fetches due triggers through TaskScheduleService, sleeps until each one's time, hands it to the
 * registered QuartzTrigger and stores its next time; a fixed-delay job runs recoverMisfired beside
 * it, both beginning after startupDelaySeconds. close clears the shared running flag and
 * interrupts the pool. registerDefaultTrigger should come before start: fire calls defaultTrigger
 * directly, and without a registered callback each firing only logs an error while the trigger
 * still advances.
 */
package com.rallavex.starmap.service.quartz;

import com.rallavex.starmap.common.concurrent.DefaultThreadFactory;
import com.rallavex.starmap.common.concurrent.LifeCycle;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.core.model.TaskQuartzTriggerStatus;
import com.rallavex.starmap.service.TaskScheduleService;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.config.TriggerProperties;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于数据库触发器表（task_quartz_trigger）的定时调度：
 * 触发线程每轮取出时间窗口内到期的触发器，到点调用注册的 QuartzTrigger 并计算下次触发时间；
 * 失火修复线程定期把长时间停留在执行中/失火状态的触发器重新排期。
 */
public class QuartzTriggerScheduler implements LifeCycle {

    private static final Logger log = LoggerFactory.getLogger(QuartzTriggerScheduler.class);

    private static final String OPERATOR = "QuartzTrigger";

    private final StarmapServiceFactory starmapServiceFactory;

    private final TriggerProperties triggerProperties;

    private volatile QuartzTrigger defaultTrigger;

    /**
     * Written by close and read by triggerLoop on a pool thread, so volatile makes the stop
     * visible.
     */
    private volatile boolean running;

    private ScheduledExecutorService executorService;

    public QuartzTriggerScheduler(StarmapServiceFactory starmapServiceFactory, TriggerProperties triggerProperties) {
        this.starmapServiceFactory = starmapServiceFactory;
        this.triggerProperties = triggerProperties;
    }

    public void registerDefaultTrigger(QuartzTrigger quartzTrigger) {
        this.defaultTrigger = quartzTrigger;
    }

    @Override
    public void start() throws Exception {
        running = true;
        // Two threads because triggerLoop holds one for as long as running stays true; the other
        // serves recoverMisfired.
        executorService = new ScheduledThreadPoolExecutor(2, new DefaultThreadFactory("Starmap-Quartz"));
        executorService.schedule(this::triggerLoop, triggerProperties.getStartupDelaySeconds(), TimeUnit.SECONDS);
        executorService.scheduleWithFixedDelay(this::recoverMisfired, triggerProperties.getStartupDelaySeconds(),
                triggerProperties.getMisfireRecoverIdleWaitTime(), TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        running = false;
        if (executorService != null) {
            // shutdownNow interrupts the loop thread, waking its sleeps; running is cleared first
            // so the loop stops even between sleeps.
            executorService.shutdownNow();
            executorService.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    private void triggerLoop() {
        while (running) {
            try {
                int count = triggerRound();
                // 取满一批时立即进入下一轮
                if (count < triggerProperties.getBatchTriggerCount()) {
                    // Worked: batch count 100 with 37 triggers fetched means the window was not
                    // full, so the thread pauses schedulerIdleWaitTime seconds.
                    TimeUnit.SECONDS.sleep(triggerProperties.getSchedulerIdleWaitTime());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.error("quartz trigger round error", e);
                // Other errors, such as a failed fetch, are logged, then a pause keeps a lasting
                // failure from spinning.
                sleepQuietly();
            }
        }
    }

    /**
     * 取出下一个时间窗口内的触发器（已在库中锁定为执行中或标记失火），依次到点触发
     */
    int triggerRound() throws Exception {
        TaskScheduleService taskScheduleService = starmapServiceFactory.getTaskScheduleService();
        // Window end in epoch seconds; with now at 1000 and schedulerIdleWaitTime 30, triggers due
        // up to 1030 are fetched.
        long noLaterThen = Instant.now().getEpochSecond() + triggerProperties.getSchedulerIdleWaitTime();
        List<TaskQuartzTrigger> triggers = taskScheduleService.selectNextTriggers(noLaterThen,
                triggerProperties.getBatchTriggerCount(), triggerProperties.getMisfireThresholdTime());
        // Ascending order lets the sleep-then-fire loop take earlier times first; sorting in place
        // needs a mutable list from the service.
        triggers.sort(Comparator.comparing(TaskQuartzTrigger::getNextTriggerTime));
        for (int i = 0; i < triggers.size(); i++) {
            TaskQuartzTrigger trigger = triggers.get(i);
            if (Objects.equals(trigger.getStatus(), TaskQuartzTriggerStatus.MISFIRED.getValue())) {
                // 失火的触发器本次不触发，从当前时间重新排期
                log.warn("trigger {} misfired, next trigger time {}", trigger.getId(), trigger.getNextTriggerTime());
                trigger.setPrevTriggerTime(Instant.now().getEpochSecond());
                trigger.setUpdateOperator(OPERATOR);
                taskScheduleService.updateNextTrigger(trigger);
                continue;
            }
            // Worked: next 1010 seconds against a clock at 1004500 ms gives a 5500 ms sleep; a
            // past-due trigger gives a non-positive wait and fires at once.
            long waitMillis = trigger.getNextTriggerTime() * 1000L - System.currentTimeMillis();
            if (waitMillis > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(waitMillis);
                } catch (InterruptedException e) {
                    // 关闭时把本轮尚未触发的触发器放回等待状态
                    for (TaskQuartzTrigger rest : triggers.subList(i, triggers.size())) {
                        // Entries from the interrupted one onward return to WAITING, except
                        // misfired ones, which are left as they are.
                        if (!Objects.equals(rest.getStatus(), TaskQuartzTriggerStatus.MISFIRED.getValue())) {
                            taskScheduleService.updateQuartzTriggerStatus(rest.getId(),
                                    TaskQuartzTriggerStatus.WAITING.getValue(), OPERATOR);
                        }
                    }
                    throw e;
                }
            }
            fire(trigger);
        }
        // Misfired entries count too, since triggerLoop compares this with the batch size to
        // decide whether to pause.
        return triggers.size();
    }

    private void fire(TaskQuartzTrigger trigger) {
        try {
            // Callback errors are caught so the trigger still advances; a failed firing is logged,
            // not retried.
            defaultTrigger.trigger(trigger);
        } catch (Exception e) {
            log.error("trigger {} of schedule {} error", trigger.getId(), trigger.getScheduleId(), e);
        }
        // Stores the scheduled slot, not the firing moment; since
        // TriggerUtil.calculateNextTriggerTime steps strictly after prevTriggerTime, a late firing
        // does not shift later slots under that rule.
        trigger.setPrevTriggerTime(trigger.getNextTriggerTime());
        trigger.setUpdateOperator(OPERATOR);
        starmapServiceFactory.getTaskScheduleService().updateNextTrigger(trigger);
    }

    /**
     * 执行中或失火状态停留超过阈值的触发器（如调度节点中途退出）重新排期；调度配置已删除的置为完成
     */
    void recoverMisfired() {
        // Everything is caught because an exception escaping a scheduleWithFixedDelay task would
        // cancel all its later runs.
        try {
            TaskScheduleService taskScheduleService = starmapServiceFactory.getTaskScheduleService();
            List<TaskQuartzTrigger> triggers = taskScheduleService.selectMisfiredTriggers(
                    triggerProperties.getBatchTriggerCount(), triggerProperties.getExecutingMisfireThresholdTime());
            for (TaskQuartzTrigger trigger : triggers) {
                log.warn("recover misfired trigger {}, status {}", trigger.getId(), trigger.getStatus());
                if (trigger.getScheduleConfig() == null) {
                    taskScheduleService.updateQuartzTriggerStatus(trigger.getId(),
                            TaskQuartzTriggerStatus.COMPLETE.getValue(), OPERATOR);
                    continue;
                }
                trigger.setPrevTriggerTime(Instant.now().getEpochSecond());
                trigger.setUpdateOperator(OPERATOR);
                taskScheduleService.updateNextTrigger(trigger);
            }
        } catch (Exception e) {
            log.error("recover misfired trigger error", e);
        }
    }

    private void sleepQuietly() {
        try {
            // At least one second even if schedulerIdleWaitTime is 0 or negative; an interrupt
            // only restores the flag, so the loop stops on running or at its next sleep.
            TimeUnit.SECONDS.sleep(Math.max(1, triggerProperties.getSchedulerIdleWaitTime()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
