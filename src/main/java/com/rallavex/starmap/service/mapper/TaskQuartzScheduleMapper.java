/*
 * Declares MyBatis data-access operations for TaskQuartzScheduleDO rows: primary-key insert, read,
 * update and delete, plus list lookups by task, process, task-id list or id list.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.po.TaskQuartzScheduleDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskQuartzScheduleMapper {
    int insert(TaskQuartzScheduleDO record);

    int insertSelective(TaskQuartzScheduleDO record);

    TaskQuartzScheduleDO selectByPrimaryKey(Long id);

    /**
     * Unlike selectByPrimaryKey, this key is bound explicitly as id.
     */
    int deleteByPrimaryKey(@Param("id") Long id);

    int updateByPrimaryKeySelective(TaskQuartzScheduleDO record);

    int updateByPrimaryKey(TaskQuartzScheduleDO record);

    List<TaskQuartzScheduleDO> listByTaskId(@Param("taskId") Long taskId);

    List<TaskQuartzScheduleDO> listByProcessId(@Param("processId") Long processId);

    List<TaskQuartzScheduleDO> listByTaskIds(@Param("taskIds") List<Long> taskIds);

    /**
     * Bound as ids.
     */
    List<TaskQuartzScheduleDO> listByIds(@Param("ids") List<Long> ids);
}
