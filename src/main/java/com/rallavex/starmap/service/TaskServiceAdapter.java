/*
 * Read-only helpers over the TaskService held by a StarmapServiceFactory. Each method fetches the
 * service from the factory at call time rather than caching it, so the factory's start() must
 * already have registered TaskService, or the lookup throws SchedulerException. The relation
 * methods reduce TaskRelation records to the ids of neighbouring tasks.
 */
package com.rallavex.starmap.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.TaskQuery;

import java.util.List;

/**
 * 任务适配器
 */
public class TaskServiceAdapter {

    private StarmapServiceFactory starmapServiceFactory;

    public TaskServiceAdapter(StarmapServiceFactory starmapServiceFactory) {
        this.starmapServiceFactory = starmapServiceFactory;
    }

    public StarmapServiceFactory getStarmapServiceFactory() {
        return starmapServiceFactory;
    }

    /**
     * Downstream neighbours: each relation from listPostRelation contributes its postId, so a task
     * with two outgoing relations yields two ids.
     */
    public List<Long> listPostTaskIds(Long taskId){
        List<TaskRelation> taskRelations = starmapServiceFactory.getTaskService().listPostRelation(taskId);
        return StreamUtils.toList(taskRelations, TaskRelation::getPostId);
    }
    /**
     * Upstream neighbours: each relation from listPreRelation contributes its preId.
     */
    public List<Long> listPreTaskIds(Long taskId){
        List<TaskRelation> taskRelations = starmapServiceFactory.getTaskService().listPreRelation(taskId);
        return StreamUtils.toList(taskRelations, TaskRelation::getPreId);
    }

    public List<TaskRelation> listRelationByTaskIds(List<Long> taskIds){
        return starmapServiceFactory.getTaskService().listRelationByTaskIds(taskIds);
    }

    public Task getById(Long taskId){
        return starmapServiceFactory.getTaskService().getById(taskId);
    }

    public List<Task> listByIds(List<Long> taskIds){
        return starmapServiceFactory.getTaskService().listTaskByIds(taskIds);
    }
    /**
     * The page size is set to Integer.MAX_VALUE so that one page query returns every task matching
     * the filter. Only workspaceId is set on the query, so the result is whatever pageByQuery
     * returns for that workspace alone.
     */
    public List<Task> listWorkspaceRootTask(String workspaceId){
        Page<Task> pageCond = new Page<>();
        pageCond.setSize(Integer.MAX_VALUE);
        TaskQuery taskQuery = new TaskQuery();
        taskQuery.setWorkspaceId(workspaceId);
        Page<Task> taskPage = starmapServiceFactory.getTaskService().pageByQuery(pageCond, taskQuery);
        return taskPage.getRecords();
    }

}
