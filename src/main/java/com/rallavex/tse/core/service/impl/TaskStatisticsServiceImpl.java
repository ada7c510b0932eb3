/*
 * Returns the ids of tasks of a given type that have no downstream task, by passing the type
 * straight to the statistics mapper's query.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.tse.common.dao.mapper.TaskStatisticsMapper;
import com.rallavex.tse.core.service.TaskStatisticsService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskStatisticsServiceImpl implements TaskStatisticsService {

    @Resource
    private TaskStatisticsMapper taskStatisticsMapper;

    @Override
    public List<Long> selectIsolateTask(String taskType) {
        return taskStatisticsMapper.selectIsolateTask(taskType);
    }
}
