/*
 * Runs a background sweep every three minutes once start is called. Each sweep takes a named lock
 * from the task lock service, then rechecks execution contexts not checked within the recheck
 * threshold and deletes them unless completion is HANG_UP. It then removes expired pre-execution
 * records that are not executing or whose context is gone. Exceptions inside a sweep are logged so
 * the next sweep is still scheduled. close shuts the scheduler down.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.concurrent.DefaultThreadFactory;
import com.rallavex.starmap.common.concurrent.LifeCycle;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.ExecutingContextQuery;
import com.rallavex.starmap.service.model.query.PreExecutionQuery;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task execution context monitor
 * Periodically rechecks stale execution contexts and removes expired pre-execution records.
 **/
public class TaskExecutionMonitor implements LifeCycle {

    private static final Logger log = LoggerFactory.getLogger(TaskExecutionMonitor.class);
    private static final String TASK_EXECUTION_MONITOR = "TASK_EXECUTION_MONITOR";
    private final ScheduledExecutorService scheduledExecutorService;
    private final StarmapTaskExecutor starmapTaskExecutor;
    private final StarmapServiceFactory starmapServiceFactory;
    private final StarmapConfig starmapConfig;

    public TaskExecutionMonitor(StarmapTaskExecutor starmapTaskExecutor, StarmapServiceFactory starmapServiceFactory,
                                StarmapConfig starmapConfig) {
        this.starmapTaskExecutor = starmapTaskExecutor;
        this.starmapServiceFactory = starmapServiceFactory;
        this.starmapConfig = starmapConfig;
        // The pool is sized to the processor count, but only one sweep task is pending at a time
        // because each sweep schedules the next.
        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
                new DefaultThreadFactory("execution-monitor-main"));
    }

    @Override
    public void start() throws Exception {
        doCheck();
    }

    private void doCheck() {
        // The next sweep is scheduled only after this one finishes, so sweeps never overlap and
        // the three minutes count from the end of one sweep. checkExecutionSync catches exceptions
        // so the chain keeps going.
        this.scheduledExecutorService.schedule(() -> {
            checkExecutionSync();
            doCheck();
        }, 3, TimeUnit.MINUTES);
    }

    private void checkExecutionSync() {
        Lock lock = null;
        try {
            // If requireLock throws, lock stays null and the finally block skips unlock.
            lock = this.starmapServiceFactory.getTaskLockService().requireLock(TASK_EXECUTION_MONITOR);
            lock.lock();
            checkExecutionContext();
            checkTaskPreExecution();
        } catch (Exception e) {
            log.error("check thread error ", e);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

    }

    private void checkExecutionContext() {
        ExecutingContextQuery executingContextQuery = new ExecutingContextQuery();
        // Selects contexts whose last check is older than the threshold; with a 300 second
        // threshold, that means those last checked more than 300 seconds ago.
        executingContextQuery.setLtLastCheckTime(Date.from(Instant.now().minusSeconds(this.starmapConfig.getTaskProperties().getRecheckThresholdSecond())));
        List<TaskExecutionContext> taskExecutionContexts = this.starmapServiceFactory.getTaskExecutingService()
                .listTaskExecutingContext(executingContextQuery);
        Date now = new Date();
        for (TaskExecutionContext taskExecutionContext : taskExecutionContexts) {
            try {
                // The timestamp is written before checkComplete, so it is stamped whether the
                // check succeeds, throws or returns HANG_UP.
                this.starmapServiceFactory.getTaskExecutingService().updateExecutionContextLastCheckTime(taskExecutionContext.getId(), now);
                ExecutionResult executionResult = this.starmapTaskExecutor.checkComplete(taskExecutionContext.getId());
                // A HANG_UP result keeps the context. Any other result falls through to deletion.
                if (executionResult.getTaskExeStatus() == TaskExeStatus.HANG_UP) {
                    continue;
                }
            } catch (Exception e) {
                // The context is kept and checked again once the threshold passes.
                log.error("check thread error ", e);
                continue;
            }

            // Deletion is outside the try. If it throws, the rest of the loop and
            // checkTaskPreExecution are skipped for this sweep, and the error is logged by
            // checkExecutionSync.
            this.starmapServiceFactory.getTaskExecutingService().deleteExecutingContext(taskExecutionContext);
        }
    }

    /**
     * 检查预执行数据，如果有上次没删除掉的。
     * 1. not executed, delete directly
     * 2. executed, find ctx not exists. delete
     */
    private void checkTaskPreExecution() {
        PreExecutionQuery query = new PreExecutionQuery();
        // Only records created more than preExecuteExpiredSecond ago are considered.
        query.setLtGmtCreate(Date.from(Instant.now().minusSeconds(this.starmapConfig.getTaskProperties().getPreExecuteExpiredSecond())));
        List<TaskPreExecution> taskPreExecutions = this.starmapServiceFactory.getTaskExecutingService().listTaskPreExecution(query);
        if (CollectionUtils.isNotEmpty(taskPreExecutions)) {
            List<Long> deleteIds = new LinkedList<>();
            for (TaskPreExecution taskPreExecution : taskPreExecutions) {
                // A record whose executing flag is 0 is deleted without looking up its context.
                if (taskPreExecution.getIsExecuting().byteValue() == 0) {
                    deleteIds.add(taskPreExecution.getId());
                    continue;
                }
                // An executing record is kept only while its execution context still exists.
                TaskExecutionContext exeCtx = this.starmapServiceFactory.getTaskExecutingService().getExecutionContext(taskPreExecution.getCtxId());
                if (exeCtx == null) {
                    deleteIds.add(taskPreExecution.getId());
                }
            }

            if (CollectionUtils.isNotEmpty(deleteIds)) {
                // All expired records are removed in one batch call.
                this.starmapServiceFactory.getTaskExecutingService().deletePreExecution(deleteIds);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // With the default ScheduledThreadPoolExecutor policy, an already scheduled sweep still
        // runs after shutdown, and its attempt to schedule the next sweep is then rejected.
        this.scheduledExecutorService.shutdown();
    }
}
