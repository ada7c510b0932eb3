package com.rallavex.tse.common.dao.dataobject;

import java.io.Serializable;

/**
 * 按状态统计的任务实例数
 */
public class TaskInstanceStatusStatDO implements Serializable {
}
