package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

import java.io.Serializable;

/**
 * 按状态统计的任务实例数
 */
@Data
public class TaskInstanceStatusStatDO implements Serializable {

    private Byte status;
    private Integer taskCnt;
}
