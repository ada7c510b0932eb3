/*
 * Builds one shared TaskContextHolder and three task logic objects around it, then picks a logic
 * for each ProcessTaskType. Everything is created once in the constructor. Every getLogic call
 * therefore returns the same instances, and they all share the holder that getHolder exposes.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;
import com.rallavex.starmap.scheduler.task.logic.MergeableTaskLogic;
import com.rallavex.starmap.scheduler.task.logic.ProcessStaticLogic;
import com.rallavex.starmap.scheduler.task.logic.ProcessTaskLogic;
import com.rallavex.starmap.service.TaskServiceAdapter;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.config.TaskProperties;

public class TaskContextFactory {

    private final MergeableTaskLogic mergeableTaskLogic;
    private final ProcessTaskLogic processTaskLogic;
    private final TaskContextHolder taskContextHolder;
    private final ProcessStaticLogic processStaticLogic;

    public TaskContextFactory(StarmapServiceFactory starmapServiceFactory, TaskServiceAdapter taskServiceAdapter,
                              TaskProperties taskProperties) {
        // The holder is built first because each logic constructor below takes it.
        this.taskContextHolder = new TaskContextHolder(starmapServiceFactory.getTaskExecutingService(), taskProperties);
        this.mergeableTaskLogic = new MergeableTaskLogic(taskContextHolder, taskServiceAdapter);
        this.processTaskLogic = new ProcessTaskLogic(taskContextHolder, taskServiceAdapter);
        this.processStaticLogic = new ProcessStaticLogic(taskContextHolder, taskServiceAdapter);
    }


    public TaskContextHolder getHolder() {
        return this.taskContextHolder;
    }

    /**
     * get task logic implementations
     */
    public BaseLogic getLogic(ProcessTaskType processTaskType) {
        // A null type falls back to processTaskLogic, the same logic as STATIC.
        if (processTaskType == null) {
            return processTaskLogic;
        }
        switch (processTaskType) {
            case STATIC:
                return this.processTaskLogic;
            case MERGEABLE:
                return this.mergeableTaskLogic;
            case PROCESS_STATIC:
                return this.processStaticLogic;
            default:
                // Any enum constant beyond these three fails here at lookup time, not at
                // construction.
                throw new UnsupportedOperationException("Unsupported process task type:" + processTaskType);
        }
    }

}
