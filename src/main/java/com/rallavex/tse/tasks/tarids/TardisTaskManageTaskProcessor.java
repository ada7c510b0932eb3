/*
 * Deletes isolated table tasks. It asks the statistics service for the ids of isolated tasks of
 * the table type and loads those tasks. As candidates it keeps only tasks created more than a day
 * ago whose schedule exists with its switch on. The candidates are removed in a single batch and
 * logged.
 */
package com.rallavex.tse.tasks.tarids;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.TaskStatisticsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

/**
 * 任务管理
 */
@Slf4j
public class TardisTaskManageTaskProcessor implements TaskProcessor {

    @Resource
    private TaskService taskService;

    /**
     * Source of the isolated task ids; which tasks count as isolated is decided there.
     */
    @Resource
    private TaskStatisticsService taskStatisticsService;

    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(TardisTaskType.TARDIS_TASK_MANAGE);
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }

    @Override
    public ExecutionResult execute(TaskExecutionContext taskExecutionContext) {
        // 孤立pds任务待删除
        List<Long> taskIds = taskStatisticsService.selectIsolateTask(TardisTaskType.TABLE);
        // A null or empty id list skips every query, and the run still succeeds.
        if (CollectionUtils.isNotEmpty(taskIds)) {
            TaskQuery taskQuery = new TaskQuery();
            taskQuery.setIds(taskIds);
            List<Task> tasks = taskService.queryTask(taskQuery);
            // 保留一天内创建的任务
            Date yesterday = DateUtils.minus(new Date(), 1L, TimeUnit.DAYS);
            List<Task> preDeleted = new ArrayList<>();
            for (Task task : tasks) {
                Date gmtCreate = task.getGmtCreate();
                // Tasks created within the last 24 hours are kept.
                if (gmtCreate.before(yesterday)) {
                    // Fetched once per task that passed the age check, so newer tasks cost no
                    // schedule lookup.
                    ScheduleConfig scheduleConfig = taskService.getScheduleConfig(task.getId());
                    // 时间调度开启了才能删除,等待用户手动关闭
                    if (scheduleConfig != null && Objects.equals(scheduleConfig.getSwitchFlag(), Boolean.TRUE)) {
                        // A missing schedule, or a switch that is off or null, keeps the task.
                        preDeleted.add(task);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(preDeleted)) {
                // One delete call covers all candidates; the log line runs only after it returns.
                taskService.deleteTasks(preDeleted);
                log.info("删除孤立的PDS任务节点:{}", preDeleted);
            }
        }
        // Always reports success, including when nothing was deleted.
        return ExecutionResult.success().build();
    }
}
