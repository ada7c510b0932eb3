/*
 * Declares MyBatis statements for named lock rows: insert, lookup by name and owner, removal by
 * name, and listing by an expiry date.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.po.TaskLockDO;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TaskLockMapper {

    int insertLock(TaskLockDO taskLockDO);

    /**
     * The mapped statement sees this Date under the name expireDate, not now.
     */
    List<TaskLockDO> listExpiredLock(@Param("expireDate") Date now);

    int deleteByName(@Param("lockName") String name);

    TaskLockDO selectLock(@Param("lockName") String lockName, @Param("lockOwner") String lockOwner);
}
