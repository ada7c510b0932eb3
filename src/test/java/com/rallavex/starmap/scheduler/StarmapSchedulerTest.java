/*
 * Checks the scheduler's RUN_SINGLE_TASK, RUN_BRANCH_TASK, RUN_STATIC_MULTI_TASK, DELETE_TASK and
 * stop paths end to end. Each test creates new tasks with SchedulerTestSupport, publishes one
 * command, and polls task and process instances until they reach an end state. It then asserts
 * which tasks ran, in what order and how often, and which never got an instance. Because tasks are
 * new in every test and loop round, the shared counters and order list are read only through fresh
 * ids.
 */
package com.rallavex.starmap.scheduler;

import static com.rallavex.starmap.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.DagMultiTaskParam;
import com.rallavex.starmap.scheduler.process.command.TaskDeleteParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduler's command jobs, each through a started StarmapScheduler (see SchedulerTestSupport).
 */
class StarmapSchedulerTest {

    @BeforeAll
    static void startScheduler() throws Exception {
        // One scheduler serves every test in the class and is closed once in closeScheduler.
        start();
    }

    @AfterAll
    static void closeScheduler() throws Exception {
        close();
    }

    @Test
    void runSingleTaskEndsSuccessWithResultAndLeavesDownstream() throws Exception {
        // New tasks are created in each round, so instances from the STATIC round cannot satisfy
        // the awaits of the MERGEABLE round.
        for (ProcessTaskType type : Arrays.asList(ProcessTaskType.STATIC, ProcessTaskType.MERGEABLE)) {
            Task a = addTask("ok");
            Task b = addTask("ok", a.getId());
            publish(CommandType.RUN_SINGLE_TASK, taskParam(a.getId(), type));
            TaskInstance instance = awaitInstance(a.getId(), TaskStatus.SUCCESS);
            // In "ok" mode the processor stores "out-" followed by the task id as the result data.
            assertEquals("out-" + a.getId(), instance.getResult().getData());
            // COMPLETE means no pre-execution row of the run is left: had b been part of it, b would have run first.
            awaitProcess(instance.getProcessInstanceIds().get(0), ProcessInstanceStatus.COMPLETE);
            assertTrue(instances(b.getId()).isEmpty(), type + ": a single task run must not trigger downstream");
        }
    }

    @Test
    void runBranchTaskRunsDownstreamAfterAllUpstreams() throws Exception {
        for (ProcessTaskType type : Arrays.asList(ProcessTaskType.STATIC, ProcessTaskType.MERGEABLE)) {
            Task a = addTask("ok");
            Task b = addTask("ok", a.getId());
            // c depends on both a and b, so it may start only after b, which itself waits on a.
            Task c = addTask("ok", a.getId(), b.getId());
            publish(CommandType.RUN_BRANCH_TASK, taskParam(a.getId(), type));
            TaskInstance instance = awaitInstance(c.getId(), TaskStatus.SUCCESS);
            assertNotNull(awaitInstance(b.getId(), TaskStatus.SUCCESS));
            // Compares the first execute of b and of c in the recorded order.
            assertTrue(order.indexOf(b.getId()) < order.indexOf(c.getId()));
            awaitProcess(instance.getProcessInstanceIds().get(0), ProcessInstanceStatus.COMPLETE);
            // c has two upstreams but must get only one instance, not one per finished upstream.
            assertEquals(1, instances(c.getId()).size(), type + ": c runs once");
        }
    }

    @Test
    void runStaticMultiTaskRunsOnlyTheSliceBetweenStartAndEnd() throws Exception {
        // The chain is a → b → c → d. With start b and end c, the run must contain exactly b and
        // c.
        Task a = addTask("ok");
        Task b = addTask("ok", a.getId());
        Task c = addTask("ok", b.getId());
        Task d = addTask("ok", c.getId());
        // b's other branches meet in f, which leads to no end task
        Task e = addTask("ok", b.getId());
        Task g = addTask("ok", b.getId());
        Task f = addTask("ok", e.getId(), g.getId());
        DagMultiTaskParam param = new DagMultiTaskParam();
        // START_END_SUPPORT limits the run to the tasks lying on paths from a start id to an end
        // id.
        param.setParamType(DagMultiTaskParam.ParamType.START_END_SUPPORT);
        param.setProcessTaskType(ProcessTaskType.STATIC);
        param.setStartTaskIds(Collections.singletonList(b.getId()));
        param.setEndTaskIds(Collections.singletonList(c.getId()));
        param.setParams(new HashMap<>());
        publish(CommandType.RUN_STATIC_MULTI_TASK, param);
        TaskInstance instance = awaitInstance(c.getId(), TaskStatus.SUCCESS);
        assertNotNull(awaitInstance(b.getId(), TaskStatus.SUCCESS));
        awaitProcess(instance.getProcessInstanceIds().get(0), ProcessInstanceStatus.COMPLETE);
        // a is upstream of the start, d is downstream of the end, and e, g and f sit on branches
        // that never reach c.
        for (Task outside : Arrays.asList(a, d, e, f, g)) {
            assertTrue(instances(outside.getId()).isEmpty());
        }
    }

    @Test
    void deleteTaskDeletesByTenantAndGuidPrefix() throws Exception {
        // A random prefix matches only x and y. Tasks from newTask have guids starting with "g-",
        // so other does not match.
        String prefix = "del-" + UUID.randomUUID().toString().substring(0, 6) + "-";
        Task x = newTask("ok");
        x.setGuid(prefix + "x");
        Task y = newTask("ok");
        y.setGuid(prefix + "y");
        save(x);
        save(y);
        Task other = addTask("ok");
        TaskDeleteParam param = new TaskDeleteParam();
        param.setTenantId(TENANT);
        param.setGuidPrefix(prefix);
        publish(CommandType.DELETE_TASK, param);
        // The delete runs asynchronously from the published command, so both lookups are polled
        // until they return null.
        await("tasks deleted", () -> factory.getTaskService().getByGuid(TENANT, x.getGuid()) == null
                && factory.getTaskService().getByGuid(TENANT, y.getGuid()) == null);
        // other shares the tenant but not the prefix, so it must survive.
        assertNotNull(factory.getTaskService().getByGuid(TENANT, other.getGuid()));
    }

    @Test
    void stopStopsAHungUpInstance() throws Exception {
        // Hang mode's 60 s callback keeps the instance EXECUTING long enough to be stopped.
        Task a = addTask("hang");
        publish(CommandType.RUN_SINGLE_TASK, taskParam(a.getId(), ProcessTaskType.STATIC));
        TaskInstance running = awaitInstance(a.getId(), TaskStatus.EXECUTING);
        // Stops the instance by its id; the reason "test" is expected to show up in the instance's
        // error message.
        scheduler.getTaskExecutor().stop(running.getId(), "test");
        TaskInstance stopped = awaitInstance(a.getId(), TaskStatus.STOPPED);
        // The processor's stop must be called exactly once for this task.
        assertEquals(1, get(stops, a.getId()));
        assertTrue(stopped.getResult().getErrorMsg().contains("test"));
        awaitProcess(running.getProcessInstanceIds().get(0), ProcessInstanceStatus.STOPPED);
    }
}
