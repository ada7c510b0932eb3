package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * 任务周期实例：某任务某周期由哪个任务实例产出
 */
@Data
@TableName("ts_task_period_instance")
public class TaskPeriodInstanceDO extends BaseDO {

    private static final long serialVersionUID = -8843120754692280133L;

    private Long taskId;

    private Date period;

    private Long taskInstanceId;

    private Long processInstanceId;

    private Byte status;
}
