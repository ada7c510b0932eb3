package com.rallavex.starmap.service;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.service.model.query.ExecutingContextQuery;
import com.rallavex.starmap.service.model.query.PreExecutionQuery;

import java.util.Date;
import java.util.List;

/**
 * 任务执行器服务
 */
public interface TaskExecutionService {

    /**
     * 保存调度执行上下文
     * @param ctxId
     */
    boolean trySaveExecutionContext(String ctxId, TaskExecutionContext dispatchContext);

    /**
     * 直接保存调度执行上下文
     * @param ctxId
     */
    void saveExecutingContext(String ctxId, TaskExecutionContext dispatchContext);

    /**
     * 获取当前正在执行上下文
     *
     * @param taskId
     * @param parallelNo
     * @return
     */
    TaskExecutionContext getExecutionContext(Long taskId, String parallelNo);

    /**
     * 删除调度执行上下文
     *
     * @param executionContext
     */
    void deleteExecutingContext(TaskExecutionContext executionContext);


    /**
     * 回滚调度执行上下文
     *
     * @param executionContext
     */
    void rollbackExecutingContext(TaskExecutionContext executionContext);
    /**
     * 添加任务预执行记录
     *
     * @param taskPreExecutions
     * @return
     */
    int addTaskPreExecution(List<TaskPreExecution> taskPreExecutions);

    /**
     * 分页查询任务预执行记录
     *
     * @param query
     * @return
     */
    List<TaskPreExecution> listTaskPreExecution(PreExecutionQuery query);

    /**
     * Looks up a context by its id.
     */
    TaskExecutionContext getExecutionContext(String ctxId);

    /**
     * Marks the task's pre-executions in these process instances as executing under ctxId. The int
     * result lets a caller check whether any record was updated.
     */
    int updatePreExecutingProcess(Long taskId, List<Long> processInstanceIds, String ctxId);

    /**
     * Updates the stored execution param for the given task and process instance pair.
     */
    int updateTaskPreExecutionParam(Long taskId, Long processInstanceId, TaskExecutionParam executionParam);

    void deleteProcessPreExecution(Long processInstanceId);
    /**
     * 删除任务预执行记录
     *
     * @param preExecutionIds
     */
    void deletePreExecution(List<Long> preExecutionIds);

    /**
     * Lists executing contexts matching the query.
     */
    List<TaskExecutionContext> listTaskExecutingContext(ExecutingContextQuery executingContextQuery);

    /**
     * Sets the last check time of the context with this identifier.
     */
    void updateExecutionContextLastCheckTime(String identifier, Date lastCheckTime);

}
