package com.rallavex.tse.common.dao.dataobject;

import java.io.Serializable;

/**
 * 按小时统计的任务实例数
 */
public class TaskInstanceHourStatDO implements Serializable {
}
