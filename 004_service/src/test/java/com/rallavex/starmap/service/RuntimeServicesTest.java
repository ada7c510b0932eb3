package com.rallavex.starmap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.ExecutingContextQuery;
import com.rallavex.starmap.service.model.query.PreExecutionQuery;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.model.query.TaskProcessQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Instance, process, lock and execution services on MariaDB.
 */
class RuntimeServicesTest {

    private static StarmapServiceFactory factory;

    @BeforeAll
    static void start() throws Exception {
        factory = StarmapTestSupport.startServiceFactory();
    }

    @AfterAll
    static void stop() throws Exception {
        factory.close();
    }

    private static long randomId() {
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
    }

    @Test
    void taskInstances() {
        TaskInstanceService service = factory.getTaskInstanceService();
        long taskId = randomId();
        long processId = randomId();
        TaskInstance instance = new TaskInstance();
        instance.setTaskId(taskId);
        instance.setProcessId(processId);
        instance.setTenantId("t1");
        instance.setStatus(TaskStatus.EXECUTING.getValue());
        instance.setProcessInstanceIds(Arrays.asList(30L, 4L));
        instance.setPostTaskIds(Arrays.asList(7L, 5L));
        instance.setParam(Collections.singletonMap("p", 1));
        instance.setStartTime(new Date());
        assertEquals(1, service.saveOrUpdate(instance));
        assertNotNull(instance.getId());

        // a sparse update keeps the other columns
        TaskInstance done = new TaskInstance();
        done.setId(instance.getId());
        done.setStatus(TaskStatus.SUCCESS.getValue());
        TaskInstanceResult result = new TaskInstanceResult();
        result.setData("ok");
        done.setResult(result);
        service.saveOrUpdate(done);
        TaskInstance read = service.getById(instance.getId());
        assertEquals(TaskStatus.SUCCESS.getValue(), read.getStatus());
        assertEquals("ok", read.getResult().getData());
        assertEquals(Arrays.asList(4L, 30L), read.getProcessInstanceIds());

        // lookups by process instance ids in any order, and by (process, process instance)
        assertEquals(instance.getId(), service.getByTaskIdAndProcessIds(taskId, Arrays.asList(30L, 4L)).getId());
        assertNull(service.getByTaskIdAndProcessIds(taskId, Collections.singletonList(4L)));
        TaskInstance second = new TaskInstance();
        second.setTaskId(taskId);
        second.setProcessId(processId);
        second.setProcessInstanceIds(Collections.singletonList(99L));
        second.setStatus(TaskStatus.INIT.getValue());
        service.saveOrUpdate(second);
        assertEquals(Collections.singletonList(second.getId()),
                Arrays.asList(service.listByProcessId(processId, 99L).get(0).getId()));

        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTaskId(taskId);
        Page<TaskInstance> page = service.pageByQuery(new Page<>(), query);
        assertEquals(2, page.getTotal());
        assertEquals(second.getId(), page.getRecords().get(0).getId());
        query.setStatus(TaskStatus.SUCCESS.getValue());
        assertEquals(1, service.pageByQuery(new Page<>(), query).getTotal());
    }

    @Test
    void processAndProcessInstances() throws Exception {
        TaskProcessService processService = factory.getTaskProcessService();
        TaskProcess process = new TaskProcess();
        process.setTenantId("t-" + UUID.randomUUID());
        process.setName("flow");
        process.setStatus(TaskProcessStatus.OFFLINE.getValue());
        process.setCreateOperator("tester");
        processService.createTaskProcess(process, Collections.singletonList(TaskServiceTest.cron("0 0 5 * * ?")));
        assertNotNull(process.getId());
        assertEquals(1, factory.getTaskScheduleService().listByProcessId(process.getId()).size());
        processService.onlineTaskProcess(process.getId(), "tester");
        assertEquals(TaskProcessStatus.ONLINE.getValue(), processService.getById(process.getId()).getStatus());
        TaskProcessQuery processQuery = new TaskProcessQuery();
        processQuery.setTenantId(process.getTenantId());
        assertEquals(1, processService.pageByQuery(new Page<>(), processQuery).getTotal());

        TaskProcessInstanceService service = factory.getTaskProcessInstanceService();
        TaskProcessInstance first = new TaskProcessInstance();
        first.setProcessId(process.getId());
        first.setStatus(ProcessInstanceStatus.EXECUTING.getValue());
        first.setCommandType("RUN_PROCESS");
        first.setParam(Collections.singletonMap("a", "b"));
        service.saveOrUpdate(first);
        assertNotNull(first.getId());
        TaskProcessInstance second = new TaskProcessInstance();
        second.setProcessId(process.getId());
        second.setStatus(ProcessInstanceStatus.EXECUTING.getValue());
        service.saveOrUpdate(second);
        TaskProcessInstance finish = new TaskProcessInstance();
        finish.setId(first.getId());
        finish.setStatus(ProcessInstanceStatus.COMPLETE.getValue());
        finish.setEndTime(new Date());
        service.update(finish);
        TaskProcessInstance read = service.getById(first.getId());
        assertEquals(ProcessInstanceStatus.COMPLETE.getValue(), read.getStatus());
        assertEquals("b", read.getParam().get("a"));

        ProcessInstanceQuery query = new ProcessInstanceQuery();
        query.setProcessId(process.getId());
        query.setInStatus(Arrays.asList(ProcessInstanceStatus.EXECUTING.getValue(), ProcessInstanceStatus.INIT.getValue()));
        Page<TaskProcessInstance> page = service.pageByQuery(new Page<>(), query);
        assertEquals(Collections.singletonList(second.getId()), Arrays.asList(page.getRecords().get(0).getId()));
        query.setInStatus(Collections.emptyList());
        assertEquals(0, service.pageByQuery(new Page<>(), query).getTotal());
        service.deleteById(second.getId());
        assertNull(service.getById(second.getId()));

        processService.deleteTaskProcess(process.getId(), "tester");
        assertNull(processService.getById(process.getId()));
        assertTrue(factory.getTaskScheduleService().listByProcessId(process.getId()).isEmpty());
    }

    @Test
    void locksAreExclusiveAcrossOwners() throws Exception {
        String name = "lock-" + UUID.randomUUID();
        Lock mine = factory.getTaskLockService().requireLock(name);
        StarmapServiceFactory otherNode = StarmapTestSupport.startServiceFactory();
        try {
            Lock theirs = otherNode.getTaskLockService().requireLock(name);
            mine.lock();
            assertFalse(theirs.tryLock());
            // another owner's unlock does not release it
            theirs.unlock();
            assertFalse(theirs.tryLock());
            CompletableFuture<Void> waiting = CompletableFuture.runAsync(theirs::lock);
            Thread.sleep(300);
            assertFalse(waiting.isDone());
            mine.unlock();
            waiting.get(10, TimeUnit.SECONDS);
            theirs.unlock();
            assertTrue(mine.tryLock());
            mine.unlock();
        } finally {
            otherNode.close();
        }
    }

    @Test
    void executionContextsAndPreExecutions() {
        TaskExecutionService service = factory.getTaskExecutingService();
        long taskId = randomId();
        TaskExecutionContext ctx = context(taskId);
        ctx.getOptions().put("o", "1");
        assertTrue(service.trySaveExecutionContext(ctx.getId(), ctx));
        // a second context for the same task and parallel number is refused
        assertFalse(service.trySaveExecutionContext(null, context(taskId)));
        TaskExecutionContext read = service.getExecutionContext(ctx.getId());
        assertEquals(Arrays.asList(1L, 2L), read.getProcessInstanceIds());
        assertEquals(ProcessTaskType.STATIC, read.getProcessTaskType());
        assertEquals("1", read.getOptions().get("o"));
        assertEquals(ctx.getId(), service.getExecutionContext(taskId, "PARALLEL_NO").getId());

        ctx.setTaskInstanceId(42L);
        service.saveExecutingContext(ctx.getId(), ctx);
        assertEquals(42L, service.getExecutionContext(ctx.getId()).getTaskInstanceId());
        Date old = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
        service.updateExecutionContextLastCheckTime(ctx.getId(), old);
        ExecutingContextQuery stale = new ExecutingContextQuery();
        stale.setTaskId(taskId);
        stale.setLtLastCheckTime(new Date(System.currentTimeMillis() - 60_000));
        assertEquals(1, service.listTaskExecutingContext(stale).size());
        service.deleteExecutingContext(ctx);
        assertNull(service.getExecutionContext(ctx.getId()));
        assertTrue(service.trySaveExecutionContext(null, context(taskId)));

        long processInstanceId = randomId();
        TaskPreExecution pre = new TaskPreExecution();
        pre.setTaskId(taskId);
        pre.setProcessId(processInstanceId);
        pre.setProcessTaskType(ProcessTaskType.STATIC.name());
        pre.setPostTaskIds(Arrays.asList(9L, 8L));
        TaskPreExecution other = new TaskPreExecution();
        other.setTaskId(taskId + 1);
        other.setProcessId(processInstanceId);
        assertEquals(2, service.addTaskPreExecution(Arrays.asList(pre, other)));
        PreExecutionQuery query = new PreExecutionQuery();
        query.setProcessId(processInstanceId);
        query.setTaskIds(Collections.singletonList(taskId));
        List<TaskPreExecution> list = service.listTaskPreExecution(query);
        assertEquals(1, list.size());
        assertEquals(Arrays.asList(8L, 9L), list.get(0).getPostTaskIds());
        assertEquals(Byte.valueOf((byte) 0), list.get(0).getIsExecuting());

        assertEquals(1, service.updatePreExecutingProcess(taskId, Collections.singletonList(processInstanceId), "ctx-1"));
        query.setIsExecuting((byte) 1);
        assertEquals("ctx-1", service.listTaskPreExecution(query).get(0).getCtxId());
        com.rallavex.starmap.core.model.TaskExecutionParam param = new com.rallavex.starmap.core.model.TaskExecutionParam();
        param.addCustomParam("c", Collections.singletonMap("x", 1));
        service.updateTaskPreExecutionParam(taskId, processInstanceId, param);
        assertEquals(1, service.listTaskPreExecution(query).get(0).getParams().getCustomParams().get("c").get("x"));

        service.deletePreExecution(Collections.singletonList(list.get(0).getId()));
        PreExecutionQuery byProcess = new PreExecutionQuery();
        byProcess.setProcessId(processInstanceId);
        assertEquals(1, service.listTaskPreExecution(byProcess).size());
        service.deleteProcessPreExecution(processInstanceId);
        assertTrue(service.listTaskPreExecution(byProcess).isEmpty());
    }

    private static TaskExecutionContext context(long taskId) {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskId(taskId);
        ctx.setParallelNo("PARALLEL_NO");
        ctx.setProcessInstanceIds(Arrays.asList(2L, 1L));
        ctx.setProcessTaskType(ProcessTaskType.STATIC);
        ctx.setTriggerTime(new Date());
        ctx.setLastCheckTime(new Date());
        return ctx;
    }
}
