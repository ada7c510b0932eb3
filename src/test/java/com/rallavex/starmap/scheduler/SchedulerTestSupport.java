/*
 * Starts one StarmapScheduler on the shared test database, with a TestProcessor and a
 * RecordingObserver registered through a StarmapConfigurer, and gives tests static helpers to
 * build tasks, publish commands and poll the database for results. The processor and the observer
 * write into the static counters and lists below, keyed or filled by task id, and tests read them
 * afterwards. Nothing here clears them, so each test works with newly created tasks. start must
 * run before any helper that uses scheduler or factory. The await helpers poll rather than block,
 * because each command is handled asynchronously on the scheduler's threads.
 */
package com.rallavex.starmap.scheduler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.config.StarmapConfigurer;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandParam;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.service.StarmapTestSupport;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.observer.TaskObserver;
import com.rallavex.starmap.service.observer.event.TaskEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A StarmapScheduler started on the database of the spring.datasource.* system properties, with a
 * test TaskProcessor for the type SCHEDULER_TEST and a recording TaskObserver. The task's data "mode" says
 * what the processor does: ok (success, result "out-{taskId}"), fail, failonce (fails on its first
 * run only), hang (hang up, callback after 60 s), poll (hang up, 1 s callbacks, complete on the
 * second check), pollforever (hang up with 1 s callbacks forever), serial (like poll, but not
 * parallel: runs of one task must not overlap).
 */
final class SchedulerTestSupport {

    static final String TYPE = "SCHEDULER_TEST";
    /**
     * The random 8-character suffix gives each test run its own tenant, so rows left in the same
     * database by earlier runs never match this run's tenant-scoped lookups or the DELETE_TASK
     * prefix delete.
     */
    static final String TENANT = "scheduler-" + UUID.randomUUID().toString().substring(0, 8);

    static StarmapScheduler scheduler;
    static StarmapServiceFactory factory;
    /**
     * Per-task-id call counters for execute, checkComplete and stop, filled through count.
     * Concurrent maps are used because the scheduler calls the processor from its own threads
     * while tests read the counters.
     */
    static final Map<Long, AtomicInteger> runs = new ConcurrentHashMap<>();
    static final Map<Long, AtomicInteger> checks = new ConcurrentHashMap<>();
    static final Map<Long, AtomicInteger> stops = new ConcurrentHashMap<>();
    /**
     * Task ids in the order execute was entered, duplicates kept, so a test can compare indexOf
     * positions to check that an upstream ran first.
     */
    static final List<Long> order = new CopyOnWriteArrayList<>();
    static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Serial-mode runs that have started but not yet completed: execute raises it and
     * checkComplete lowers it on the completing check. serialMaxActive keeps the peak, so a value
     * above 1 means two runs of a serial task overlapped.
     */
    static final AtomicInteger serialActive = new AtomicInteger();
    static final AtomicInteger serialMaxActive = new AtomicInteger();

    private SchedulerTestSupport() {
    }

    static class TestProcessor implements TaskProcessor {
        @Override
        public Set<String> supportTaskType() {
            return Collections.singleton(TYPE);
        }

        @Override
        public ExecutionResult execute(TaskExecutionContext tec) {
            // n is 1-based: the first execute for a task id returns 1, so failonce fails exactly
            // on the first run and succeeds on any retry (n = 2, 3, …).
            int n = count(runs, tec.getTaskId());
            order.add(tec.getTaskId());
            // Raised before the switch and accumulated with Math::max in one atomic step, so the
            // peak is recorded even when two threads enter at the same moment.
            if ("serial".equals(mode(tec))) {
                serialMaxActive.accumulateAndGet(serialActive.incrementAndGet(), Math::max);
            }
            switch (mode(tec)) {
                case "fail":
                    return ExecutionResult.failed().errorMsg("boom").build();
                case "failonce":
                    return n == 1 ? ExecutionResult.failed().errorMsg("boom").build()
                            : ExecutionResult.success().build();
                case "hang":
                    return ExecutionResult.hangUp().shouldCallback(true, 60L).build();
                case "poll":
                case "serial":
                case "pollforever":
                    // These modes never finish in execute; completion comes only from
                    // checkComplete, about one second later.
                    return ExecutionResult.hangUp().shouldCallback(true, 1L).build();
                default:
                    return ExecutionResult.success().result("out-" + tec.getTaskId()).build();
            }
        }

        @Override
        public ExecutionResult checkComplete(TaskExecutionContext tec) {
            // The check count is kept per task id across all its runs, not per run. In poll mode
            // the first check hangs up again and the second returns "done".
            int n = count(checks, tec.getTaskId());
            // Serial is tested before poll and lowers serialActive only on the completing check,
            // so the active count covers the whole hung-up span of a run.
            if ("serial".equals(mode(tec)) && n >= 2) {
                serialActive.decrementAndGet();
                return ExecutionResult.success().build();
            }
            if ("poll".equals(mode(tec)) && n >= 2) {
                return ExecutionResult.success().result("done").build();
            }
            // Every other case hangs up again, including pollforever on every check. Hang keeps
            // its 60 s interval, which leaves a test ample time to stop the instance while it is
            // EXECUTING.
            return ExecutionResult.hangUp().shouldCallback(true, "hang".equals(mode(tec)) ? 60L : 1L).build();
        }

        @Override
        public ExecutionResult stop(TaskExecutionContext tec) {
            // The call is only counted, so a test can assert how many times the scheduler asked to
            // stop a task.
            count(stops, tec.getTaskId());
            return null;
        }

        @Override
        public boolean parallel(TaskExecutionContext tec) {
            // Only serial mode reports itself as non-parallel; every other mode allows overlapping
            // runs.
            return !"serial".equals(mode(tec));
        }

        private String mode(TaskExecutionContext tec) {
            // A task without a "mode" entry runs as "ok". Unknown mode strings also fall through
            // to the switch's default case and succeed.
            return String.valueOf(tec.getTask().getData().getOrDefault("mode", "ok"));
        }
    }

    static class RecordingObserver implements TaskObserver {
        @Override
        public List<String> supportType() {
            // Only events for tasks of type SCHEDULER_TEST reach this observer.
            return Collections.singletonList(TYPE);
        }

        @Override
        public void onCreate(TaskEvents taskEvents) {
            events.add("create:" + taskEvents.getTaskId());
        }

        @Override
        public void onUpdate(TaskEvents taskEvents) {
            events.add("update:" + taskEvents.getTaskId());
        }

        @Override
        public void onDelete(TaskEvents taskEvents) {
            events.add("delete:" + taskEvents.getTaskId());
        }
    }

    /**
     * computeIfAbsent creates the counter atomically on first use, and the incremented value is
     * returned, so the first call for a task id gives 1.
     */
    static int count(Map<Long, AtomicInteger> counter, Long taskId) {
        return counter.computeIfAbsent(taskId, k -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * Reads without creating an entry: a task id that was never counted gives 0.
     */
    static int get(Map<Long, AtomicInteger> counter, Long taskId) {
        AtomicInteger n = counter.get(taskId);
        return n == null ? 0 : n.get();
    }

    static void start() throws Exception {
        StarmapConfig config = new StarmapConfig();
        // One-second startup delay, idle wait and task delay keep scheduling latency well inside
        // the 30 s limit of await.
        config.getTriggerProperties().setStartupDelaySeconds(1);
        config.getTriggerProperties().setSchedulerIdleWaitTime(1);
        // Own queue names, so another scheduler on the same database does not take these messages.
        config.setQueuePrefix("schedulertest-");
        config.getTaskProperties().setTaskDelaySeconds(1);
        scheduler = new StarmapScheduler(config);
        scheduler.setDataSource(StarmapTestSupport.dataSource());
        scheduler.setStarmapConfigurer(new StarmapConfigurer() {
            @Override
            public void configureTaskProcessor(Registry<TaskProcessor> registry) {
                registry.add(new TestProcessor());
            }

            @Override
            public void configureTaskObserver(ObserverRegistry registry) {
                registry.add(new RecordingObserver());
            }
        });
        scheduler.start();
        // The service factory exists only after start, and save, instances, awaitInstance and
        // awaitProcess all go through it.
        factory = scheduler.getServiceFactory();
    }

    static void close() throws Exception {
        if (scheduler != null) {
            scheduler.close();
            // Nulling the field makes a second close a no-op.
            scheduler = null;
        }
    }

    static Task newTask(String mode) {
        Task task = new Task();
        // A random guid keeps every task distinct within the shared tenant.
        task.setGuid("g-" + UUID.randomUUID());
        task.setTenantId(TENANT);
        task.setWorkspaceId("ws-" + TENANT);
        task.setType(TYPE);
        // Copies into a HashMap so the task gets a modifiable map rather than the immutable
        // singletonMap.
        task.setData(new HashMap<>(Collections.singletonMap("mode", mode)));
        task.setCreateOperator("tester");
        task.setUpdateOperator("tester");
        return task;
    }

    static StrategyConfig strategy(Task task) {
        // Creates the StrategyConfig lazily and returns the instance the task holds, so a caller's
        // changes apply directly to the task.
        if (task.getStrategyConfig() == null) {
            task.setStrategyConfig(new StrategyConfig());
        }
        return task.getStrategyConfig();
    }

    /**
     * One relation of type 0 per upstream id. With no ids the list is empty and the task has no
     * upstream.
     */
    static List<TaskRelation> relations(Long... preIds) {
        List<TaskRelation> relations = new ArrayList<>();
        for (Long preId : preIds) {
            TaskRelation relation = new TaskRelation();
            relation.setPreId(preId);
            relation.setType((byte) 0);
            relations.add(relation);
        }
        return relations;
    }

    static Task save(Task task, Long... preIds) throws Exception {
        factory.getTaskService().addTask(task, relations(preIds));
        // addTask fills in the generated id. Asserting it here makes a failed insert stop the test
        // at once instead of surfacing later as a null id.
        assertNotNull(task.getId());
        return task;
    }

    static Task addTask(String mode, Long... preIds) throws Exception {
        return save(newTask(mode), preIds);
    }

    static ProcessCommand command(CommandType type, CommandParam param) {
        // Every command goes out as a MANUAL trigger by "tester" in this run's tenant.
        return ProcessCommand.builder().operator("tester").tenantId(TENANT)
                .triggerType(TaskScheduleType.MANUAL).commandType(type).commandParam(param).build();
    }

    static void publish(CommandType type, CommandParam param) {
        scheduler.getCommandPublisher().publishCommand(command(type, param));
    }

    static TaskParam taskParam(Long taskId, ProcessTaskType type) {
        TaskParam param = new TaskParam();
        param.setTaskId(taskId);
        param.setProcessTaskType(type);
        param.setParams(new HashMap<>(Collections.singletonMap("k", "v")));
        return param;
    }

    static List<TaskInstance> instances(Long taskId) {
        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTaskId(taskId);
        Page<TaskInstance> page = new Page<>();
        // Only the first page of up to 100 instances is read; a task with more instances would
        // have the rest left out.
        page.setSize(100);
        return factory.getTaskInstanceService().pageByQuery(page, query).getRecords();
    }

    /**
     * Polls every 200 ms for up to 30 s until the supplier gives a value that is neither null nor false.
     */
    static <T> T await(String what, Supplier<T> supplier) {
        // 30 s deadline with 200 ms sleeps: about 150 polls before the test fails.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T value = supplier.get();
            // Boolean.FALSE.equals lets a Boolean supplier act as a condition, while any other
            // type only has to be non-null.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            sleep(200);
        }
        fail("timed out waiting for " + what);
        // fail throws, so this return is never reached; it is there only because the method must
        // return a value.
        return null;
    }

    static TaskInstance awaitInstance(Long taskId, TaskStatus status) {
        // Returns the first of the task's instances whose status matches, or null so that await
        // keeps polling.
        return await("task " + taskId + " " + status, () -> instances(taskId).stream()
                .filter(i -> status.getValue() == i.getStatus()).findFirst().orElse(null));
    }

    static void awaitProcess(Long processInstanceId, ProcessInstanceStatus status) {
        // Reloads the process instance on every poll until its status matches.
        await("process " + processInstanceId + " " + status, () -> status.getValue()
                == factory.getTaskProcessInstanceService().getById(processInstanceId).getStatus());
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing; the method itself returns normally.
            Thread.currentThread().interrupt();
        }
    }
}
