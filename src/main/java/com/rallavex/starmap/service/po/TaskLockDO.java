/*
 * Mutable row holder for a named lock, its owner and expireTime.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 锁表 task_lock
 */
@Data
public class TaskLockDO {

    private String lockName;

    private String lockOwner;

    private Date expireTime;

    private Date gmtCreate;
}
