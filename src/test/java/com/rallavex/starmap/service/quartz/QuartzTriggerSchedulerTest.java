/*
 * Tests the trigger loop around QuartzTriggerScheduler and the next-time calculation in
 * TriggerUtil. Each database test starts its own StarmapServiceFactory, adds a task with one
 * schedule in a random tenant, and edits that schedule's task_quartz_trigger row through
 * JdbcTemplate to set up a state. It then starts a QuartzTriggerScheduler with no startup delay
 * and waits on the row's status. The registered default trigger only records schedule ids, so a
 * test can tell whether its own trigger fired. nextTriggerTime calls TriggerUtil directly, without
 * the database.
 */
package com.rallavex.starmap.service.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.core.model.TaskQuartzTriggerStatus;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.StarmapTestSupport;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.config.TriggerProperties;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The trigger loop's rules that SchedulerJobsTest's CRON/INTERVAL firing does not reach: recovering a trigger left
 * EXECUTING, handing back pending triggers on close, and the next trigger time TriggerUtil computes.
 */
class QuartzTriggerSchedulerTest {

    /**
     * Shared builder: the type picks how the scheduler reads config (cron expression, interval, or
     * none for EVENT).
     */
    private static ScheduleConfig schedule(TaskScheduleType type, ScheduleConfig.Config config) {
        ScheduleConfig scheduleConfig = new ScheduleConfig();
        scheduleConfig.setScheduleType(type);
        scheduleConfig.setConfig(config);
        return scheduleConfig;
    }

    private static ScheduleConfig cron(String cron) {
        ScheduleConfig.CronConfig config = new ScheduleConfig.CronConfig();
        config.setCron(cron);
        return schedule(TaskScheduleType.CRON, config);
    }

    /**
     * An interval of cnt units, for example 1 HOUR gives a 3600 s grid and 2 HOUR a 7200 s grid.
     */
    private static ScheduleConfig interval(int cnt, ScheduleConfig.TimeUnit unit) {
        ScheduleConfig.IntervalConfig config = new ScheduleConfig.IntervalConfig();
        config.setIntervalCnt(cnt);
        config.setTimeUnit(unit);
        return schedule(TaskScheduleType.INTERVAL, config);
    }

    private static Task task(String tenant, String guid) {
        Task task = new Task();
        task.setTenantId(tenant);
        task.setWorkspaceId("ws");
        task.setGuid(guid);
        task.setType("T");
        task.setCreateOperator("tester");
        return task;
    }

    /**
     * A trigger left EXECUTING by a node that went away is scheduled again at its next grid hour and not fired: its
     * previous trigger time becomes the recovery time, where firing would have made it the missed due time.
     */
    @Test
    void stuckExecutingTriggerIsRescheduledNotFired() throws Exception {
        StarmapServiceFactory factory = StarmapTestSupport.startServiceFactory();
        JdbcTemplate jdbc = new JdbcTemplate(StarmapTestSupport.dataSource());
        Task stuck = task("t-" + UUID.randomUUID(), "stuck");
        // The later queries expect a trigger row for this schedule id, created together with the
        // task.
        factory.getTaskService().addTask(stuck, interval(1, ScheduleConfig.TimeUnit.HOUR), null);
        Long scheduleId = factory.getTaskService().getScheduleConfig(stuck.getId()).getId();
        long now = Instant.now().getEpochSecond();
        // Moves the trigger one hour into the past (now - 3600) and sets the status this test
        // treats as stuck.
        jdbc.update("UPDATE task_quartz_trigger SET next_trigger_time = ?, status = 2 WHERE schedule_id = ?", now - 3600,
                scheduleId);
        String sql = "SELECT * FROM task_quartz_trigger WHERE schedule_id = ?";

        List<Long> fired = new CopyOnWriteArrayList<>();
        TriggerProperties properties = new TriggerProperties();
        properties.setStartupDelaySeconds(0);
        QuartzTriggerScheduler scheduler = new QuartzTriggerScheduler(factory, properties);
        // Registered before start, so any firing of this schedule lands in fired.
        scheduler.registerDefaultTrigger(trigger -> fired.add(trigger.getScheduleId()));
        scheduler.start();
        Map<String, Object> row = jdbc.queryForMap(sql, scheduleId);
        try {
            // Polls up to 100 × 100 ms, about 10 s, for the row to go back to WAITING. close is in
            // finally so the scheduler's threads stop even if a query throws.
            for (int i = 0; i < 100 && ((Number) row.get("status")).byteValue() != TaskQuartzTriggerStatus.WAITING.getValue(); i++) {
                Thread.sleep(100);
                row = jdbc.queryForMap(sql, scheduleId);
            }
        } finally {
            scheduler.close();
        }

        assertEquals(TaskQuartzTriggerStatus.WAITING.getValue(), ((Number) row.get("status")).byteValue());
        long next = ((Number) row.get("next_trigger_time")).longValue();
        long start = ((Number) row.get("start_time")).longValue();
        // The next time must lie on the start + k × 3600 grid, after now and at most one hour
        // ahead. For example, with now = start + 7300 the only such time is start + 10800.
        assertTrue(next > now && next <= now + 3600 && (next - start) % 3600 == 0, "next " + next);
        // prev_trigger_time at or after now is the recovery time. A fired trigger would instead
        // have recorded the missed due time, now - 3600.
        assertTrue(((Number) row.get("prev_trigger_time")).longValue() >= now);
        assertFalse(fired.contains(scheduleId));
        factory.getTaskService().deleteTaskById(stuck.getId(), "tester");
        factory.close();
    }

    @Test
    void closeReturnsPendingTriggersToWaiting() throws Exception {
        StarmapServiceFactory factory = StarmapTestSupport.startServiceFactory();
        JdbcTemplate jdbc = new JdbcTemplate(StarmapTestSupport.dataSource());
        Task task = task("t-" + UUID.randomUUID(), "pending");
        factory.getTaskService().addTask(task, interval(1, ScheduleConfig.TimeUnit.HOUR), null);
        Long scheduleId = factory.getTaskService().getScheduleConfig(task.getId()).getId();
        // Due 4 s from now: the wait below lasts at most 30 × 100 ms = 3 s, so the row is seen as
        // EXECUTING before its time comes, and close runs before it can fire.
        long next = Instant.now().getEpochSecond() + 4;
        jdbc.update("UPDATE task_quartz_trigger SET next_trigger_time = ? WHERE schedule_id = ?", next, scheduleId);
        String sql = "SELECT status FROM task_quartz_trigger WHERE schedule_id = ?";

        List<Long> fired = new CopyOnWriteArrayList<>();
        TriggerProperties properties = new TriggerProperties();
        properties.setStartupDelaySeconds(0);
        QuartzTriggerScheduler scheduler = new QuartzTriggerScheduler(factory, properties);
        scheduler.registerDefaultTrigger(trigger -> fired.add(trigger.getScheduleId()));
        scheduler.start();
        // picked up for this round, waiting for its time
        for (int i = 0; i < 30 && jdbc.queryForObject(sql, Integer.class, scheduleId) != TaskQuartzTriggerStatus.EXECUTING.getValue(); i++) {
            Thread.sleep(100);
        }
        assertEquals(TaskQuartzTriggerStatus.EXECUTING.getValue(), jdbc.queryForObject(sql, Integer.class, scheduleId));
        // Closing while the trigger is picked up but not yet due must hand it back.
        scheduler.close();
        assertEquals(TaskQuartzTriggerStatus.WAITING.getValue(), jdbc.queryForObject(sql, Integer.class, scheduleId));
        // sql.replace swaps the selected column, reading next_trigger_time from the same row. It
        // must be unchanged: handing back does not advance the time.
        assertEquals(next, jdbc.queryForObject(sql.replace("status", "next_trigger_time"), Long.class, scheduleId));
        assertFalse(fired.contains(scheduleId));
        factory.getTaskService().deleteTaskById(task.getId(), "tester");
        factory.close();
    }

    /**
     * A CRON schedule switched to EVENT leaves no trigger behind to fire.
     */
    @Test
    void scheduleSwitchedToEventKeepsNoTrigger() throws Exception {
        StarmapServiceFactory factory = StarmapTestSupport.startServiceFactory();
        JdbcTemplate jdbc = new JdbcTemplate(StarmapTestSupport.dataSource());
        Task task = task("t-" + UUID.randomUUID(), "switched");
        factory.getTaskService().addTask(task, cron("0 0 1 * * ?"), null);
        // The id of the existing schedule is copied in, so the switch replaces that schedule
        // rather than adding one.
        ScheduleConfig event = schedule(TaskScheduleType.EVENT, new ScheduleConfig.Config());
        event.setId(factory.getTaskService().getScheduleConfig(task.getId()).getId());
        factory.getTaskScheduleService().switchTaskSchedule(task.getTenantId(), task.getId(), event);
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM task_quartz_trigger WHERE schedule_id = ?",
                Integer.class, event.getId()));
        factory.getTaskService().deleteTaskById(task.getId(), "tester");
        factory.close();
    }

    @Test
    void nextTriggerTime() {
        ZoneId zone = ZoneId.systemDefault();
        // Tomorrow at 10:30 local time, so the 3:00 cron time on the start day is already past.
        long start = LocalDateTime.now().plusDays(1).withHour(10).withMinute(30).withSecond(0).withNano(0)
                .atZone(zone).toEpochSecond();
        TaskQuartzTrigger trigger = new TaskQuartzTrigger();
        trigger.setScheduleConfig(cron("0 0 3 * * ?"));
        trigger.setStartTime(start);
        trigger.setPrevTriggerTime(0L);
        // never fired: the first time at or after the start time
        long first = TriggerUtil.calculateNextTriggerTime(trigger);
        // Tomorrow's 3:00 comes before the 10:30 start, so the first time is 3:00 on the day after
        // tomorrow.
        assertEquals(LocalDateTime.now().plusDays(2).withHour(3).withMinute(0).withSecond(0).withNano(0)
                .atZone(zone).toEpochSecond(), first);
        // fired: strictly after the previous time
        trigger.setPrevTriggerTime(first);
        // One day later, with a 3600 s tolerance in case a daylight-saving change falls in
        // between.
        assertEquals(first + 86400, TriggerUtil.calculateNextTriggerTime(trigger), 3600);

        // INTERVAL keeps the start + k * interval grid; a start in the past never gives a time in the past
        trigger.setScheduleConfig(interval(2, ScheduleConfig.TimeUnit.HOUR));
        trigger.setPrevTriggerTime(0L);
        // The start itself is in the future and on the grid, so it is the first time.
        assertEquals(start, TriggerUtil.calculateNextTriggerTime(trigger));
        trigger.setPrevTriggerTime(start);
        assertEquals(start + 7200, TriggerUtil.calculateNextTriggerTime(trigger));
        // past + 5 × 7200 falls 100 s before now, so the first grid point not in the past is past
        // + 6 × 7200, about now + 7100. The 1 s slack covers the clock ticking between the two
        // readings of now.
        long past = Instant.now().getEpochSecond() - 5 * 7200 - 100;
        trigger.setStartTime(past);
        trigger.setPrevTriggerTime(0L);
        long next = TriggerUtil.calculateNextTriggerTime(trigger);
        assertTrue(next >= Instant.now().getEpochSecond() - 1 && (next - past) % 7200 == 0);

        trigger.setScheduleConfig(schedule(TaskScheduleType.EVENT, null));
        // EVENT schedules have no time of their own, so no next time is computed.
        assertNull(TriggerUtil.calculateNextTriggerTime(trigger));
    }
}
