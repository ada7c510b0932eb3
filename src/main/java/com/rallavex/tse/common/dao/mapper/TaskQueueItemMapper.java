/*
 * Scanned mapper for TaskQueueItemDO rows that adds an aggregate query returning TaskQueueStatDO
 * results.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.TaskQueueItemDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueStatDO;
import com.rallavex.tse.common.dao.query.TaskQueueStatQuery;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskQueueItemMapper extends BaseMapper<TaskQueueItemDO> {

    /**
     * The single unannotated query object exposes its properties to the statement by their own
     * names.
     */
    List<TaskQueueStatDO> statTaskQueue(TaskQueueStatQuery param);
}
