/*
 * Calls the instance, lock and execution-context services directly on a plain
 * StarmapServiceFactory, with no scheduler running. Tests use random task ids so that rows from
 * other tests or earlier runs in the same database never match. The lock test starts a second
 * factory to act as another owner and closes it in finally.
 */
package com.rallavex.starmap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.service.config.StarmapServiceFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Instance, lock and execution-context rules on MariaDB that the scheduler job tests do not reach (their
 * create/read/update/delete paths run there).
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
        // Draws ids between 1,000,000,000 and Long.MAX_VALUE / 2, far from any id a real insert is
        // likely to produce.
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
    }

    /**
     * A merged (MERGEABLE) run belongs to several process instances; the executor finds its instance whatever the
     * order of their ids, and not by a part of them.
     */
    @Test
    void taskInstanceIsFoundByItsProcessInstanceIdsInAnyOrder() {
        TaskInstanceService service = factory.getTaskInstanceService();
        long taskId = randomId();
        TaskInstance instance = new TaskInstance();
        instance.setTaskId(taskId);
        instance.setStatus(TaskStatus.EXECUTING.getValue());
        // The ids are stored in unsorted order (30, 4), and the lookups below pass them in both
        // orders.
        instance.setProcessInstanceIds(Arrays.asList(30L, 4L));
        service.saveOrUpdate(instance);

        assertEquals(instance.getId(), service.getByTaskIdAndProcessIds(taskId, Arrays.asList(4L, 30L)).getId());
        assertEquals(instance.getId(), service.getByTaskIdAndProcessIds(taskId, Arrays.asList(30L, 4L)).getId());
        // A subset of the stored process ids must not match.
        assertNull(service.getByTaskIdAndProcessIds(taskId, Collections.singletonList(4L)));
    }

    @Test
    void locksAreExclusiveAcrossOwners() throws Exception {
        String name = "lock-" + UUID.randomUUID();
        Lock mine = factory.getTaskLockService().requireLock(name);
        // A second factory on the same database stands for another node, that is, a different lock
        // owner.
        StarmapServiceFactory otherNode = StarmapTestSupport.startServiceFactory();
        try {
            Lock theirs = otherNode.getTaskLockService().requireLock(name);
            mine.lock();
            assertFalse(theirs.tryLock());
            // another owner's unlock does not release it
            theirs.unlock();
            assertFalse(theirs.tryLock());
            // lock blocks on another thread. After 300 ms it must still be waiting, because mine
            // holds the lock.
            CompletableFuture<Void> waiting = CompletableFuture.runAsync(theirs::lock);
            Thread.sleep(300);
            assertFalse(waiting.isDone());
            mine.unlock();
            // Once mine unlocks, theirs must acquire the lock within 10 s, or get throws a
            // TimeoutException.
            waiting.get(10, TimeUnit.SECONDS);
            theirs.unlock();
            // After theirs releases the lock, the first owner can take it again.
            assertTrue(mine.tryLock());
            mine.unlock();
        } finally {
            otherNode.close();
        }
    }

    /**
     * The running mark of a non-parallel task: a second context for the same task and parallel number is refused
     * until the first is deleted.
     */
    @Test
    void secondContextOfATaskIsRefusedUntilTheFirstIsDeleted() {
        TaskExecutionService service = factory.getTaskExecutingService();
        long taskId = randomId();
        TaskExecutionContext ctx = context(taskId);
        assertTrue(service.trySaveExecutionContext(ctx.getId(), ctx));
        // Same task id and parallel number as the stored context, so it is refused even with a
        // null id.
        assertFalse(service.trySaveExecutionContext(null, context(taskId)));
        service.deleteExecutingContext(ctx);
        assertTrue(service.trySaveExecutionContext(null, context(taskId)));
    }

    private static TaskExecutionContext context(long taskId) {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskId(taskId);
        // A fixed parallel number makes every context built here collide on the same running mark.
        ctx.setParallelNo("PARALLEL_NO");
        ctx.setProcessInstanceIds(Arrays.asList(2L, 1L));
        return ctx;
    }
}
