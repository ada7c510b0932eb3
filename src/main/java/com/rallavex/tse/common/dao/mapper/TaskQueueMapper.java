/*
 * Scanned mapper for TaskQueueDO rows adding two statements keyed by tenant id and resource group
 * id.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.TaskQueueDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskQueueMapper extends BaseMapper<TaskQueueDO> {

    /**
     * Tenant, group and amount are bound as tenantId, resourceGroupId and incr.
     */
    int incrWaitTaskCnt(@Param("tenantId") String tenantId,
                        @Param("resourceGroupId") Long resourceGroupId,
                        @Param("incr") int incr);

    /**
     * Here too the amount is bound under the name incr.
     */
    int decrWaitTaskCnt(@Param("tenantId") String tenantId,
                        @Param("resourceGroupId") Long resourceGroupId,
                        @Param("incr") int incr);
}
