/*
 * Declares aggregate task-instance queries with no entity type and no BaseMapper, so it has no
 * generic CRUD.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TaskStatisticsMapper {

    /**
     * Both statistics queries read their filters from the same TaskInstanceQuery bean.
     */
    List<TaskInstanceStatusStatDO> statTaskByStatus(TaskInstanceQuery param);

    List<TaskInstanceHourStatDO> statTaskByHour(TaskInstanceQuery param);

    List<Long> selectIsolateTask(@Param("taskType") String taskType);
}
