/*
 * Scanned mapper for TaskPeriodInstanceDO rows with generic CRUD, chunked batch insert and one id
 * lookup.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.TaskPeriodInstanceDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskPeriodInstanceMapper extends BaseMapper<TaskPeriodInstanceDO>, TseMapper<TaskPeriodInstanceDO> {

    /**
     * Returns ids rather than entities; the statement reads the lists bound as taskIds and
     * periods.
     */
    List<Long> findTaskLatestPeriodInstanceId(@Param("taskIds") List<Long> taskIds, @Param("periods") List<Date> periods);
}
