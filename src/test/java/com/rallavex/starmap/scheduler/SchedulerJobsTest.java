/*
 * Integration tests that drive real scheduling through one scheduler, started for the whole class
 * by SchedulerTestSupport.start and shut by close. Tasks are created from a mode string passed to
 * the support helpers, and each test waits for instance and process statuses through the await
 * helpers. Shared counters such as runs, checks and stops are read per task id. Some tests reach
 * below the services: trigger rows are read and rewritten with JdbcTemplate, pre-execution rows
 * and contexts are written through the TaskContextHolder, and the monitor's private check is run
 * once by reflection. The scheduler and database are shared across tests, so each test builds its
 * own tasks and processes, using random names for processes and workspaces.
 */
package com.rallavex.starmap.scheduler;

import static com.rallavex.starmap.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.core.model.TriggerPostStrategyEnum;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.exception.ProcessException;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.RecoverProcessParam;
import com.rallavex.starmap.scheduler.process.command.RemoveProcessParam;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.scheduler.process.command.WorkSpaceTaskParam;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.scheduler.task.TaskExecutionMonitor;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.StarmapTestSupport;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Scheduling, downstream triggering, retries, hang-ups, the monitor, processes and observers,
 * each through a started StarmapScheduler (see SchedulerTestSupport).
 */
class SchedulerJobsTest {

    @BeforeAll
    static void startScheduler() throws Exception {
        start();
    }

    @AfterAll
    static void closeScheduler() throws Exception {
        close();
    }

    /**
     * Builds a schedule of the given type; with the switch off the task is saved with its schedule
     * but, as the cron test checks, gets no trigger row.
     */
    static ScheduleConfig schedule(ScheduleConfig.Config config, TaskScheduleType type, boolean on) {
        ScheduleConfig schedule = new ScheduleConfig();
        schedule.setScheduleType(type);
        schedule.setConfig(config);
        schedule.setSwitchFlag(on);
        schedule.setOperator("tester");
        return schedule;
    }

    /**
     * Interval schedule of count units, for example 2 SECOND or 1 DAY.
     */
    static ScheduleConfig interval(int count, ScheduleConfig.TimeUnit unit, boolean on) {
        ScheduleConfig.IntervalConfig config = new ScheduleConfig.IntervalConfig();
        config.setIntervalCnt(count);
        config.setTimeUnit(unit);
        return schedule(config, TaskScheduleType.INTERVAL, on);
    }

    /**
     * Saves a fresh task in mode ok together with the schedule, so the scheduler has a trigger to
     * fire for it.
     */
    static Task scheduled(ScheduleConfig schedule) throws Exception {
        Task task = newTask("ok");
        factory.getTaskService().addTask(task, schedule, null);
        return task;
    }

    /**
     * The task's trigger row, or null when it has none; its next trigger time is set first unless set is null.
     */
    static Map<String, Object> trigger(Long taskId, Long set) {
        // Goes to the table directly because the tests need the raw next and prev trigger times
        // and must rewrite them to simulate late triggers.
        JdbcTemplate jdbc = new JdbcTemplate(StarmapTestSupport.dataSource());
        // Trigger rows belong to a schedule row, so the task is reached through
        // task_quartz_schedule.
        String where = " WHERE schedule_id IN (SELECT id FROM task_quartz_schedule WHERE task_id = ?)";
        if (set != null) {
            // Exactly one row must change; the assertion fails at once if the task has no trigger
            // row yet, instead of silently updating nothing.
            assertEquals(1, jdbc.update("UPDATE task_quartz_trigger SET next_trigger_time = ?" + where, set, taskId));
        }
        // First row only, or null when the schedule has no trigger, as for a switched-off
        // schedule.
        return jdbc.queryForList("SELECT * FROM task_quartz_trigger" + where, taskId).stream().findFirst().orElse(null);
    }

    static long time(Map<String, Object> trigger, String column) {
        // Read through Number so an Integer, Long or BigDecimal column value all convert to long.
        return ((Number) trigger.get(column)).longValue();
    }

    @Test
    void cronAndIntervalSchedulesFireBySwitchedOffNot() throws Exception {
        ScheduleConfig.CronConfig cronConfig = new ScheduleConfig.CronConfig();
        cronConfig.setCron("*/2 * * * * ?");
        Task cron = scheduled(schedule(cronConfig, TaskScheduleType.CRON, true));
        Task interval = scheduled(interval(2, ScheduleConfig.TimeUnit.SECOND, true));
        Task off = scheduled(interval(1, ScheduleConfig.TimeUnit.SECOND, false));
        // Waits for a scheduled firing of the cron task to succeed; the process instance it ran in
        // must record CRON as trigger type and carry the task's tenant.
        TaskInstance fired = awaitInstance(cron.getId(), TaskStatus.SUCCESS);
        TaskProcessInstance firedProcess = factory.getTaskProcessInstanceService().getById(fired.getProcessInstanceIds().get(0));
        assertEquals(TaskScheduleType.CRON.getValue(), firedProcess.getTriggerType());
        assertEquals(cron.getTenantId(), firedProcess.getTenantId());
        awaitInstance(interval.getId(), TaskStatus.SUCCESS);
        // The switched-off schedule has no trigger row: the loop that fired the others has nothing to fire for it.
        assertNull(trigger(off.getId(), null));
        // No instance at all, although the other two schedules have already fired by now.
        assertTrue(instances(off.getId()).isEmpty());
        // Deleted so the shared scheduler stops firing these schedules during later tests.
        factory.getTaskService().deleteTaskByIds(Arrays.asList(cron.getId(), interval.getId(), off.getId()), "tester");
    }

    @Test
    void misfiredTriggerIsRescheduledAndOneWithinThresholdFires() throws Exception {
        // A one-day interval keeps both tasks from firing on their own during the test, so only
        // the rewritten trigger times below decide what happens.
        Task late = scheduled(interval(1, ScheduleConfig.TimeUnit.DAY, true));
        Task slightlyLate = scheduled(interval(1, ScheduleConfig.TimeUnit.DAY, true));
        long now = Instant.now().getEpochSecond();
        // Trigger times are in epoch seconds, so the threshold is used as seconds: late is overdue
        // by threshold plus 600, slightlyLate by only half the threshold.
        int threshold = scheduler.getStarmapConfig().getTriggerProperties().getMisfireThresholdTime();
        trigger(late.getId(), now - threshold - 600);
        trigger(slightlyLate.getId(), now - threshold / 2);
        // Within the threshold, so this trigger still fires and produces a successful instance.
        awaitInstance(slightlyLate.getId(), TaskStatus.SUCCESS);
        // The misfired one is not fired but scheduled again from now: its previous trigger time becomes the time of
        // that decision, where firing would have made it the missed due time.
        Map<String, Object> rescheduled = await("late trigger rescheduled", () -> {
            Map<String, Object> row = trigger(late.getId(), null);
            // Polls until prev_trigger_time reaches at least now; the rewritten row started with
            // an older time, so the change marks the reschedule.
            return time(row, "prev_trigger_time") >= now ? row : null;
        });
        // The rescheduled trigger lies in the future again, and no instance was created for the
        // misfire.
        assertTrue(time(rescheduled, "next_trigger_time") > now);
        assertTrue(instances(late.getId()).isEmpty());
        factory.getTaskService().deleteTaskByIds(Arrays.asList(late.getId(), slightlyLate.getId()), "tester");
    }

    @Test
    void failedOrStoppedUpstreamTriggersDownstreamOnlyWithContinueStrategy() throws Exception {
        // Three upstream tasks each with one downstream task; each upstream strategy decides
        // whether a failed or stopped result lets its downstream run.
        Task failContinue = newTask("fail");
        strategy(failContinue).setTriggerPostStrategy(Collections.singletonList(TriggerPostStrategyEnum.FAILED_CONTINUE));
        Task b1 = addTask("ok", save(failContinue).getId());
        // Default strategy with no continue flag, so this failure must keep b2 from running.
        Task failStop = addTask("fail");
        Task b2 = addTask("ok", failStop.getId());
        // Hangs until stopped; STOPPED_CONTINUE is what lets b3 run after the stop further down.
        Task stopContinue = newTask("hang");
        strategy(stopContinue).setTriggerPostStrategy(Collections.singletonList(TriggerPostStrategyEnum.STOPPED_CONTINUE));
        Task b3 = addTask("ok", save(stopContinue).getId());
        for (Task upstream : Arrays.asList(failContinue, failStop, stopContinue)) {
            // One branch run per upstream; the three run side by side and are checked in turn
            // below.
            publish(CommandType.RUN_BRANCH_TASK, taskParam(upstream.getId(), ProcessTaskType.STATIC));
        }
        TaskInstance continued = awaitInstance(b1.getId(), TaskStatus.SUCCESS);
        awaitProcess(continued.getProcessInstanceIds().get(0), ProcessInstanceStatus.COMPLETE);
        Long failedProcess = awaitInstance(failStop.getId(), TaskStatus.FAILED).getProcessInstanceIds().get(0);
        awaitProcess(failedProcess, ProcessInstanceStatus.FAILED);
        // Failed under the default STOP_ON_FAILED: once the process instance has no pre-execution rows left, b2 can
        // no longer run in it.
        TaskContextHolder holder = scheduler.getTaskContextFactory().getHolder();
        await("failed process meta removed", () -> holder.listProcessTaskIds(failedProcess).isEmpty());
        assertTrue(instances(b2.getId()).isEmpty());
        // Waits for the hanging task to be EXECUTING, because stop needs the id of its running
        // instance; once stopped, the continue strategy lets b3 succeed.
        scheduler.getTaskExecutor().stop(awaitInstance(stopContinue.getId(), TaskStatus.EXECUTING).getId(), "test");
        awaitInstance(b3.getId(), TaskStatus.SUCCESS);
    }

    @Test
    void failingTaskIsRetriedAfterItsDelayThenFails() throws Exception {
        Task task = newTask("fail");
        // Three retry times with a 1 s delay; the test expects three runs in all and a retry count
        // of 3 on the final FAILED instance.
        strategy(task).setRetryTimes(3);
        strategy(task).setRetryDelaySecond(1);
        save(task);
        long begin = System.currentTimeMillis();
        publish(CommandType.RUN_SINGLE_TASK, taskParam(task.getId(), ProcessTaskType.STATIC));
        TaskInstance failed = awaitInstance(task.getId(), TaskStatus.FAILED);
        // Three runs for retryTimes 3 means the first attempt counts, leaving two retries, which
        // matches the elapsed-time check of at least 2000 ms.
        assertEquals(3, get(runs, task.getId()));
        assertEquals(3, failed.getRetryCnt());
        assertTrue(System.currentTimeMillis() - begin >= 2000, "two retries, each after 1 s");
        assertEquals("boom", failed.getResult().getErrorMsg());
    }

    @Test
    void hungUpTaskIsCalledBackUntilCompleteAndStoppedPastItsThreshold() throws Exception {
        // poll is expected to complete after two callbacks; pollforever never completes and must
        // be stopped once its 2 s stop threshold passes.
        Task poll = addTask("poll");
        Task forever = newTask("pollforever");
        strategy(forever).setStopThresholdSecond(2);
        save(forever);
        publish(CommandType.RUN_SINGLE_TASK, taskParam(poll.getId(), ProcessTaskType.STATIC));
        publish(CommandType.RUN_SINGLE_TASK, taskParam(forever.getId(), ProcessTaskType.STATIC));
        TaskInstance done = awaitInstance(poll.getId(), TaskStatus.SUCCESS);
        assertEquals("done", done.getResult().getData());
        // checks counts hang-up callbacks per task id: exactly two before poll reported done.
        assertEquals(2, get(checks, poll.getId()));
        TaskInstance stopped = awaitInstance(forever.getId(), TaskStatus.STOPPED);
        // The threshold stop records a message containing time out; the message is printed if the
        // check fails.
        assertTrue(stopped.getResult().getErrorMsg().contains("time out"), stopped.getResult().getErrorMsg());
        // The task's stop handling ran exactly once, not on every later check.
        assertEquals(1, get(stops, forever.getId()));
    }

    @Test
    void runsOfANonParallelTaskDoNotOverlap() throws Exception {
        Task serial = addTask("serial");
        // Two runs published back to back for the same non-parallel task.
        publish(CommandType.RUN_SINGLE_TASK, taskParam(serial.getId(), ProcessTaskType.STATIC));
        publish(CommandType.RUN_SINGLE_TASK, taskParam(serial.getId(), ProcessTaskType.STATIC));
        await("two runs", () -> instances(serial.getId()).stream()
                .filter(i -> TaskStatus.SUCCESS.getValue() == i.getStatus()).count() == 2);
        // serialMaxActive must stay 1: the second run may only start after the first has ended.
        assertEquals(1, serialMaxActive.get());
    }

    /**
     * A context replayed for a process instance that already ran the task gives back the running flag, so the next
     * run of the non-parallel task is not put off for ever.
     */
    @Test
    void replayedRunOfANonParallelTaskReleasesItsRunningFlag() throws Exception {
        // Uses a process because the replay below needs a process instance that has already run
        // the task.
        TaskProcess process = process(null);
        Task serial = processTask(process, "serial");
        runProcess(process);
        TaskInstance done = awaitInstance(serial.getId(), TaskStatus.SUCCESS);
        // A context naming the task and the finished run's process instance ids, so the executor
        // sees a run that has already happened.
        TaskExecutionContext replay = new TaskExecutionContext();
        replay.setTaskId(serial.getId());
        replay.setProcessInstanceIds(done.getProcessInstanceIds());
        replay.setProcessTaskType(ProcessTaskType.PROCESS_STATIC);
        // The executor must refuse the replay with a has been executed message.
        assertTrue(scheduler.getTaskExecutor().execute(replay).getErrorMsg().contains("has been executed"));
        // The second run only reaches SUCCESS if the refused replay released the flag; otherwise
        // this await times out.
        runProcess(process);
        await("second run", () -> instances(serial.getId()).stream()
                .filter(i -> TaskStatus.SUCCESS.getValue() == i.getStatus()).count() == 2);
    }

    @Test
    void monitorRechecksStaleContextsAndDropsDeadOnes() throws Exception {
        TaskContextHolder holder = scheduler.getTaskContextFactory().getHolder();
        Task hang = addTask("hang");
        publish(CommandType.RUN_SINGLE_TASK, taskParam(hang.getId(), ProcessTaskType.STATIC));
        TaskInstance running = awaitInstance(hang.getId(), TaskStatus.EXECUTING);
        // Waits for the single run and its saved context, since the monitor pass below judges
        // both.
        await("hang-up saved", () -> get(runs, hang.getId()) == 1 && holder.getContext(running.getCtxId()) != null);
        // A context with no task instance behind it, last checked at epoch 0, which the monitor
        // pass must drop.
        TaskExecutionContext orphan = new TaskExecutionContext();
        orphan.setTaskId(hang.getId());
        orphan.setParallelNo(orphan.getId());
        orphan.setLastCheckTime(new Date(0));
        holder.saveContext(orphan.getId(), orphan);
        // Large process ids varied by nanoTime to stay apart from ids other tests produce; for
        // example a nanoTime ending in 123456 gives 900123456 to 900123458.
        long process = 900_000_000L + (System.nanoTime() % 1_000_000L);
        // Three rows created an hour ago: not executing, executing with an unknown context, and
        // executing with the live context; only the last is expected to survive the pass.
        holder.saveTaskPreExecution(Arrays.asList(preExecution(hang.getId(), process, 0, null),
                preExecution(hang.getId(), process + 1, 1, "gone-" + UUID.randomUUID()),
                preExecution(hang.getId(), process + 2, 1, running.getCtxId())));

        // Both contexts look long unchecked, past the recheck threshold of 10 minutes.
        factory.getTaskExecutingService().updateExecutionContextLastCheckTime(running.getCtxId(), new Date(0));
        // A fresh config fixes the thresholds: 600 s for recheck against contexts checked at epoch
        // 0, and 1800 s of pre-execution expiry against rows created 3600 s ago.
        StarmapConfig config = new StarmapConfig();
        config.getTaskProperties().setRecheckThresholdSecond(600);
        config.getTaskProperties().setPreExecuteExpiredSecond(1800);
        // A separate monitor over the running scheduler's executor, closed right after its single
        // pass.
        TaskExecutionMonitor monitor = new TaskExecutionMonitor(scheduler.getTaskExecutor(), factory, config);
        // checkExecutionSync is private; calling it by reflection runs one pass on the test thread
        // so the assertions can follow directly.
        Method check = TaskExecutionMonitor.class.getDeclaredMethod("checkExecutionSync");
        check.setAccessible(true);
        check.invoke(monitor);
        monitor.close();

        assertEquals(1, get(checks, hang.getId()), "the stale hung-up run is checked once");
        assertNotNull(holder.getContext(running.getCtxId()), "a run still hung up keeps its context");
        assertNull(holder.getContext(orphan.getId()), "a context without instance is dropped");
        List<Long> kept = holder.listProcessTaskIds(process + 2);
        assertEquals(Collections.singletonList(hang.getId()), kept, "an executing record with a live context stays");
        assertTrue(holder.listProcessTaskIds(process).isEmpty());
        assertTrue(holder.listProcessTaskIds(process + 1).isEmpty());
        // Stops the hung run and removes the surviving row so later tests do not meet them.
        scheduler.getTaskExecutor().stop(running.getId(), "test");
        holder.removeTaskPreExecution(process + 2);
    }

    /**
     * executing is 0 or 1; gmtCreate lies one hour back, past the 1800 s expiry the monitor test
     * sets.
     */
    static TaskPreExecution preExecution(Long taskId, Long processId, int executing, String ctxId) {
        TaskPreExecution pre = new TaskPreExecution();
        pre.setTaskId(taskId);
        pre.setProcessId(processId);
        pre.setIsExecuting((byte) executing);
        pre.setCtxId(ctxId);
        pre.setProcessTaskType(ProcessTaskType.STATIC.name());
        pre.setParams(new TaskExecutionParam());
        pre.setGmtCreate(new Date(System.currentTimeMillis() - 3_600_000L));
        return pre;
    }

    /**
     * null leaves the process strategy's default; false makes a second run wait while an earlier
     * one still executes.
     */
    static TaskProcess process(Boolean enableParallel) throws Exception {
        TaskProcess process = new TaskProcess();
        process.setTenantId(TENANT);
        process.setWorkspaceId("ws-" + TENANT);
        process.setName("p-" + UUID.randomUUID());
        process.setStatus(TaskProcessStatus.ONLINE.getValue());
        ProcessStrategy strategy = new ProcessStrategy();
        strategy.setEnableParallel(enableParallel);
        process.setStrategyConfig(strategy);
        process.setCreateOperator("tester");
        process.setUpdateOperator("tester");
        factory.getTaskProcessService().createTaskProcess(process, null);
        return process;
    }

    /**
     * A task belonging to the process, with the given upstream task ids.
     */
    static Task processTask(TaskProcess process, String mode, Long... preIds) throws Exception {
        Task task = newTask(mode);
        task.setProcessId(process.getId());
        return save(task, preIds);
    }

    static void runProcess(TaskProcess process) {
        RunProcessParam param = new RunProcessParam();
        param.setProcessId(process.getId());
        publish(CommandType.RUN_PROCESS, param);
    }

    /**
     * First page of at most 10 instances, enough for the two runs a test here starts per process.
     */
    static List<TaskProcessInstance> processInstances(TaskProcess process) {
        ProcessInstanceQuery query = new ProcessInstanceQuery();
        query.setProcessId(process.getId());
        Page<TaskProcessInstance> page = new Page<>();
        page.setSize(10);
        return factory.getTaskProcessInstanceService().pageByQuery(page, query).getRecords();
    }

    @Test
    void runProcessRunsItsTasksAndWaitsWhileParallelRunsAreDisabled() throws Exception {
        TaskProcess process = process(null);
        Task a = processTask(process, "ok");
        Task b = processTask(process, "ok", a.getId());
        runProcess(process);
        TaskInstance last = awaitInstance(b.getId(), TaskStatus.SUCCESS);
        // order lists task ids in the order they ran, so a before b shows the dependency was kept.
        assertTrue(order.indexOf(a.getId()) < order.indexOf(b.getId()));
        awaitProcess(last.getProcessInstanceIds().get(0), ProcessInstanceStatus.COMPLETE);

        TaskProcess serial = process(false);
        Task hang = processTask(serial, "hang");
        runProcess(serial);
        TaskInstance running = awaitInstance(hang.getId(), TaskStatus.EXECUTING);
        // A second run while the hang task still executes; with parallel runs disabled it must
        // stay INIT and name the instance it waits for.
        runProcess(serial);
        TaskProcessInstance waiting = await("second run waits", () -> processInstances(serial).stream()
                .filter(p -> p.getResult() != null && p.getResult().containsKey("concurrentExecutingInstanceId"))
                .findFirst().orElse(null));
        assertEquals(ProcessInstanceStatus.INIT.getValue(), waiting.getStatus());
        assertEquals(running.getProcessInstanceIds().get(0),
                ((Number) waiting.getResult().get("concurrentExecutingInstanceId")).longValue());
        // Still one instance of the hang task, so the waiting run has not started it.
        assertEquals(1, instances(hang.getId()).size());
        scheduler.getTaskExecutor().stop(running.getId(), "test");
        // The waiting run comes back in 60 s; without tasks it then just completes.
        factory.getTaskService().deleteTaskById(hang.getId(), "tester");
    }

    @Test
    void recoverProcessResumesAFailedProcessInstance() throws Exception {
        TaskProcess process = process(null);
        // a fails in the first run; the test expects recovery to run it once more and reach b, for
        // two runs of a in all.
        Task a = processTask(process, "failonce");
        Task b = processTask(process, "ok", a.getId());
        runProcess(process);
        Long instanceId = awaitInstance(a.getId(), TaskStatus.FAILED).getProcessInstanceIds().get(0);
        awaitProcess(instanceId, ProcessInstanceStatus.FAILED);
        RecoverProcessParam param = new RecoverProcessParam();
        param.setProcessInstanceId(instanceId);
        publish(CommandType.RECOVER_PROCESS, param);
        awaitInstance(b.getId(), TaskStatus.SUCCESS);
        awaitProcess(instanceId, ProcessInstanceStatus.COMPLETE);
        assertEquals(2, get(runs, a.getId()));

        // With the failed task deleted there is nothing to recover: the instance stays FAILED.
        TaskProcess gone = process(null);
        Task failing = processTask(gone, "fail");
        runProcess(gone);
        Long goneInstanceId = awaitInstance(failing.getId(), TaskStatus.FAILED).getProcessInstanceIds().get(0);
        awaitProcess(goneInstanceId, ProcessInstanceStatus.FAILED);
        factory.getTaskService().deleteTaskById(failing.getId(), "tester");
        param.setProcessInstanceId(goneInstanceId);
        // Executed directly rather than published, so the status can be checked as soon as execute
        // returns.
        scheduler.getProcessExecutor().execute(command(CommandType.RECOVER_PROCESS, param));
        assertEquals(ProcessInstanceStatus.FAILED.getValue(),
                factory.getTaskProcessInstanceService().getById(goneInstanceId).getStatus());
    }

    /**
     * A cycle among the tasks is refused by each walk: the process run, the branch run and the walk over a task's
     * downstream.
     */
    @Test
    void cyclicTasksAreRefusedByEveryWalk() throws Exception {
        TaskProcess process = process(null);
        Task start = processTask(process, "ok");
        Task a = processTask(process, "ok", start.getId());
        Task b = processTask(process, "ok", a.getId());
        // The relation added on top of b's upstream a closes a cycle between a and b.
        factory.getTaskService().addTaskRelation(a.getId(), relations(b.getId()), "tester");
        runProcess(process);
        // The process run must fail with an error message that mentions cycle.
        TaskProcessInstance refused = await("process run refused", () -> processInstances(process).stream()
                .filter(p -> ProcessInstanceStatus.FAILED.getValue() == p.getStatus()).findFirst().orElse(null));
        assertTrue(String.valueOf(refused.getResult().get("errorMsg")).contains("cycle"));

        ProcessCommand branch = command(CommandType.RUN_BRANCH_TASK, taskParam(a.getId(), ProcessTaskType.STATIC));
        // Executed directly, and its process instance is then read by the command's id.
        scheduler.getProcessExecutor().execute(branch);
        assertEquals(ProcessInstanceStatus.FAILED.getValue(),
                factory.getTaskProcessInstanceService().getById(branch.getId()).getStatus());
        // The visitor accepts every task, so only the cycle can make the walk throw
        // ProcessException.
        assertThrows(ProcessException.class, () -> new DirectedTaskIterator(a.getId(), scheduler.getTaskServiceAdapter())
                .forEachTask(id -> true));
    }

    @Test
    void removeProcessRemovesTheInstanceMetaSoDownstreamDoesNotRun() throws Exception {
        TaskContextHolder holder = scheduler.getTaskContextFactory().getHolder();
        Task a = addTask("hang");
        Task b = addTask("ok", a.getId());
        publish(CommandType.RUN_BRANCH_TASK, taskParam(a.getId(), ProcessTaskType.STATIC));
        TaskInstance running = awaitInstance(a.getId(), TaskStatus.EXECUTING);
        Long instanceId = running.getProcessInstanceIds().get(0);
        // While a hangs, the branch's process instance still has pre-execution meta for its tasks.
        assertFalse(holder.listProcessTaskIds(instanceId).isEmpty());
        RemoveProcessParam param = new RemoveProcessParam();
        param.setProcessInstanceId(instanceId);
        publish(CommandType.REMOVE_PROCESS, param);
        await("meta removed", () -> holder.listProcessTaskIds(instanceId).isEmpty());
        scheduler.getTaskExecutor().stop(running.getId(), "test");
        awaitInstance(a.getId(), TaskStatus.STOPPED);
        // The stop's outcome is decided once the process instance is STOPPED; without meta, b has nothing to run by.
        awaitProcess(instanceId, ProcessInstanceStatus.STOPPED);
        assertTrue(holder.listProcessTaskIds(instanceId).isEmpty());
        assertTrue(instances(b.getId()).isEmpty());
    }

    @Test
    void workspaceCommandRunsEveryTaskOfTheWorkspaceOnce() throws Exception {
        // A random workspace so the command finds only these three tasks: b depends on a, and c
        // stands alone.
        String workspace = "ws-" + UUID.randomUUID();
        Task a = newTask("ok");
        a.setWorkspaceId(workspace);
        Task b = newTask("ok");
        b.setWorkspaceId(workspace);
        Task c = newTask("ok");
        c.setWorkspaceId(workspace);
        save(a);
        save(b, a.getId());
        save(c);
        WorkSpaceTaskParam param = new WorkSpaceTaskParam();
        param.setWorkspaceId(workspace);
        param.setProcessTaskType(ProcessTaskType.STATIC);
        publish(CommandType.RUN_WORKSPACE_TASK, param);
        TaskInstance last = awaitInstance(b.getId(), TaskStatus.SUCCESS);
        awaitInstance(c.getId(), TaskStatus.SUCCESS);
        awaitProcess(last.getProcessInstanceIds().get(0), ProcessInstanceStatus.COMPLETE);
        // Each task ran exactly once, although a is reached both as a workspace task and as b's
        // upstream.
        assertEquals(1, get(runs, a.getId()));
        assertEquals(1, get(runs, b.getId()));
    }

    @Test
    void observerReceivesTaskAddUpdateAndDeleteEvents() throws Exception {
        // Adds, updates and deletes one task, then waits until events holds one entry per change
        // in the form kind:taskId, since the assertion polls rather than expecting the events
        // already there.
        Task task = addTask("ok");
        task.getData().put("mode", "fail");
        factory.getTaskService().updateTask(task);
        factory.getTaskService().deleteTaskById(task.getId(), "tester");
        await("observer events", () -> events.containsAll(Arrays.asList("create:" + task.getId(),
                "update:" + task.getId(), "delete:" + task.getId())));
    }
}
