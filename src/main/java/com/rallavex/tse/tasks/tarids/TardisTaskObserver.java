/*
 * Reacts to task lifecycle events for the two task types returned by supportType. An update
 * recomputes period types through PeriodDependencyManager. A delete stops every still-executing
 * instance of the task through StarmapTaskExecutor. Create events are ignored.
 */
package com.rallavex.tse.tasks.tarids;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.observer.TaskObserver;
import com.rallavex.starmap.service.observer.event.TaskEvents;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.plugin.PluginConfigUtils;
import com.rallavex.tse.core.service.plugin.perioddependency.PeriodDependencyManager;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TardisTaskObserver implements TaskObserver {
    private static final Logger log = LoggerFactory.getLogger(TardisTaskObserver.class);

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;

    @Resource
    private PeriodDependencyManager periodDependencyManager;

    @Resource
    private TaskService taskService;

    @Override
    public List<String> supportType() {
        // Only events for tasks of these types are meant to reach this observer: TARDIS_RP and
        // TARDIS_TABLE.
        return Arrays.asList(TardisTaskType.RP, TardisTaskType.TABLE);
    }

    @Override
    public void onCreate(TaskEvents taskEvents) {
    }

    @Override
    public void onUpdate(TaskEvents taskEvents) {
        for (TaskEvents.TaskEvent event : taskEvents.getEvents()) {
            // Events of other types are skipped. The task is fetched again by the id in the event,
            // so its type and plugin config are read from taskService rather than from the event
            // payload.
            if (Objects.equals(event.getType(), TaskEvents.EventType.UPDATE_TASK)) {
                Task task = taskService.getTaskById(((Task) event.getContent()).getId());
                // For a table task, only the period types of downstream tasks are recomputed; the
                // task's own period type is left unchanged.
                if(Objects.equals(TardisTaskType.TABLE, task.getType())){
                    periodDependencyManager.updatePostTaskPeriodType(task);

                }else if(Objects.equals(TardisTaskType.RP, task.getType())){
                    PluginConfigDTO.PeriodDependencyConfig periodDependencyConfig = PluginConfigUtils.getPeriodDependencyConfig(task);
                    // An RP task with an explicit period type in its plugin config keeps it.
                    // Otherwise its period type is derived, and downstream tasks are updated only
                    // when updateTaskPeriodType reports a change.
                    if(Objects.isNull(periodDependencyConfig) || Objects.isNull(periodDependencyConfig.getPeriodType())){
                        boolean isUpdate = periodDependencyManager.updateTaskPeriodType(task);
                        if(isUpdate){
                            periodDependencyManager.updatePostTaskPeriodType(task);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onDelete(TaskEvents events) {
        for (TaskEvents.TaskEvent event : events.getEvents()) {
            // The first event that is not DELETE_TASK ends the whole method, so any events after
            // it in the same batch are not processed.
            if (!event.getType().equals(TaskEvents.EventType.DELETE_TASK)) {
                return;
            }
            Task task = (Task) event.getContent();

            //终止任务
            Page<TaskInstance> pageCond = new Page<>();
            // A stopped instance leaves the EXECUTING ones, so the first page is fetched again
            // until none is left.
            pageCond.setSize(10);
            // The query selects only EXECUTING instances of the deleted task, 10 per page.
            PageTaskInstanceQuery query = new PageTaskInstanceQuery();
            query.setTaskId(task.getId());
            query.setStatus(TaskStatus.EXECUTING.getValue());
            Page<TaskInstance> taskInstancePage = starmapServiceFactory.getTaskInstanceService().pageByQuery(pageCond, query);
            while (CollectionUtils.isNotEmpty(taskInstancePage.getRecords())) {
                for (TaskInstance record : taskInstancePage.getRecords()) {
                    // Each instance is stopped with a fixed reason text saying the task was
                    // deleted.
                    starmapTaskExecutor.stop(record.getId(), "任务被删除");
                }
                taskInstancePage = starmapServiceFactory.getTaskInstanceService().pageByQuery(pageCond, query);
            }

        }
    }
}
