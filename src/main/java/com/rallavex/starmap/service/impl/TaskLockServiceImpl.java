/*
 * Hands out java.util.concurrent.locks.Lock objects backed by rows in a lock table. A DbLock
 * acquires by inserting a row named after the lock, with this service's owner id and a
 * thirty-minute expiry; a duplicate key means someone else holds it. lock() retries once a second
 * and tryLock() tries once. Before every attempt, the rows that listExpiredLock returns are
 * deleted. unlock removes the row only when it carries this owner id. Only lock, tryLock() and
 * unlock are implemented.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.service.TaskLockService;
import com.rallavex.starmap.service.mapper.TaskLockMapper;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.po.TaskLockDO;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

/**
 * 基于 task_lock 表的分布式锁：插入成功即持有锁，lock_name 唯一；过期的锁会被清理
 */
public class TaskLockServiceImpl implements TaskLockService {

    private static final Logger log = LoggerFactory.getLogger(TaskLockServiceImpl.class);

    /**
     * 锁的有效期，持有者异常退出后超过该时间的锁可被其他节点清理
     */
    private static final long EXPIRE_SECONDS = 30 * 60L;

    /**
     * Pause between attempts in lock(), in milliseconds.
     */
    private static final long RETRY_MILLIS = 1000L;

    private final SessionFactory sessionFactory;

    /**
     * 本进程的锁持有者标识
     */
    private final String owner;

    public TaskLockServiceImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Process id plus a random UUID, so two service instances differ even within one JVM, and
        // unlock can tell its own rows from those of other nodes.
        this.owner = ProcessHandle.current().pid() + "-" + UUID.randomUUID();
    }

    @Override
    public Lock requireLock(String lockName) {
        // Each call returns a new handle; nothing touches the database until the handle is locked.
        return new DbLock(lockName);
    }

    private class DbLock implements Lock {

        private final String lockName;

        DbLock(String lockName) {
            this.lockName = lockName;
        }

        @Override
        public void lock() {
            // Blocks with no upper time limit, making one attempt per second until the insert
            // succeeds.
            while (!tryInsert()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(RETRY_MILLIS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before throwing, because lock() cannot declare
                    // InterruptedException.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + lockName, e);
                }
            }
        }

        @Override
        public boolean tryLock() {
            return tryInsert();
        }

        private boolean tryInsert() {
            TaskLockMapper mapper = sessionFactory.getTaskLockMapper();
            Date now = new Date();
            // Clears stale rows of any lock name, not just this one, so a lock left by a dead
            // holder can be taken again once it expires.
            for (TaskLockDO expired : mapper.listExpiredLock(now)) {
                log.warn("clear expired lock {} of {}", expired.getLockName(), expired.getLockOwner());
                mapper.deleteByName(expired.getLockName());
            }
            TaskLockDO lockDO = new TaskLockDO();
            lockDO.setLockName(lockName);
            lockDO.setLockOwner(owner);
            lockDO.setGmtCreate(now);
            // Expiry is fixed at 1800 s after the attempt. A lock taken at t = 0 ms can be cleared
            // by any node from t = 1,800,000 ms onward, whether or not its holder is still
            // working.
            lockDO.setExpireTime(new Date(now.getTime() + EXPIRE_SECONDS * 1000L));
            try {
                return mapper.insertLock(lockDO) > 0;
            } catch (DuplicateKeyException e) {
                return false;
            }
        }

        /**
         * 只释放本进程持有的锁
         */
        @Override
        public void unlock() {
            TaskLockMapper mapper = sessionFactory.getTaskLockMapper();
            // Deletion is by name but guarded by the owner lookup, so a lock that expired and was
            // re-taken by another owner is left in place.
            if (Objects.nonNull(mapper.selectLock(lockName, owner))) {
                mapper.deleteByName(lockName);
            }
        }

        @Override
        public void lockInterruptibly() {
            // Only the plain and untimed acquire methods are implemented; this method and the two
            // below always throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }
    }
}
