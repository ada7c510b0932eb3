/*
 * Maps a ts_task_queue row for a tenant's queue: when it was last pulled, how many tasks wait and
 * in total, and its resource group.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
@TableName("ts_task_queue")
public class TaskQueueDO extends BaseDO implements Serializable {

    private static final long serialVersionUID = 4654116118163391433L;

    private String tenantId;
    private Date lastPullTime;
    private Integer waitTaskCnt;
    private Integer totalTaskCnt;
    private Long resourceGroupId;
}
