/*
 * Declares MyBatis statements for trigger rows: single-row insert, update and delete, two
 * batch-limited selects, a bulk status change by id list, and a delete by schedule id.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.po.TaskQuartzTriggerDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskQuartzTriggerMapper {
    int deleteByPrimaryKey(Long id);

    int insertSelective(TaskQuartzTriggerDO record);

    int updateByPrimaryKeySelective(TaskQuartzTriggerDO record);

    List<TaskQuartzTriggerDO> selectNextTriggers(@Param("noLaterThen") long noLaterThen, @Param("batchSize") int batchSize);

    List<TaskQuartzTriggerDO> selectMisfiredTriggers(@Param("batchSize") int batchSize, @Param("misfireDateTime") long misfireDateTime);

    /**
     * newStatus is a boxed Byte, so unlike the long and int arguments above it can reach the
     * statement as null.
     */
    int batchUpdateTriggersStatus(@Param("ids") List<Long> ids, @Param("newStatus") Byte newStatus, @Param("operator") String operator);

    int deleteByTaskIdAndScheduleId(@Param("scheduleId") Long scheduleId);
}
