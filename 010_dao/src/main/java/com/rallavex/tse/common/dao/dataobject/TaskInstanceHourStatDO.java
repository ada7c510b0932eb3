package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

import java.io.Serializable;

/**
 * 按小时统计的任务实例数；hour 形如 2024-01-01 08
 */
@Data
public class TaskInstanceHourStatDO implements Serializable {

    private String hour;
    private Byte status;
    private Integer taskCnt;
}
