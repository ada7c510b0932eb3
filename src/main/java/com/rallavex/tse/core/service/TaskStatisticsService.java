package com.rallavex.tse.core.service;

import java.util.List;

/**
 * 任务统计服务
 */
public interface TaskStatisticsService {

    /**
     * 查询指定类型的孤立任务（没有下游任务），返回任务id
     */
    List<Long> selectIsolateTask(String taskType);
}
