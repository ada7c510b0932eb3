/*
 * Single method returning a java.util.concurrent Lock chosen by a string key.
 */
package com.rallavex.starmap.service;

import java.util.concurrent.locks.Lock;

/**
 * 锁服务
 */
public interface TaskLockService {
    Lock requireLock(String lock);
}
