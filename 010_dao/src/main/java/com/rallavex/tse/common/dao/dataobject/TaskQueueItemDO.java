package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * 任务队列项，按 tenantId、resourceGroupId 统计（见 TaskQueueStatDO）
 */
@Data
@TableName("ts_task_queue_item")
public class TaskQueueItemDO extends BaseDO {

    private static final long serialVersionUID = 6620843190725384176L;

    private String tenantId;

    private Long resourceGroupId;

    private Long taskId;

    private Long taskInstanceId;

    private Byte status;

    private Integer priority;
}
