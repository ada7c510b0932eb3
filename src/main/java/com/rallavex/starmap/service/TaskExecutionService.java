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
     * @param context
     */
    boolean trySaveExecutionContext(String context, TaskExecutionContext dispatchContext);

    /**
     * 直接保存调度执行上下文
     * @param context
     */
    void saveExecutingContext(String context, TaskExecutionContext dispatchContext);

    /**
     * 获取当前正在执行上下文
     *
     * @param taskId
     * @param processGuid
     * @return
     */
    TaskExecutionContext getExecutionContext(Long taskId, String processGuid);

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
     * Separate overload from getExecutionContext(Long, String); this one looks up a context by a
     * single string.
     */
    TaskExecutionContext getExecutionContext(String executionContext);

    /**
     * Takes a list of expected current process values as well as the next one. The int result lets
     * a caller check whether any record was updated.
     */
    int updatePreExecutingProcess(Long preExecutionId, List<Long> expectPreExecutingProcess, String nextExecutingProcess);

    /**
     * Updates the stored execution param for the given pre-execution and process pair.
     */
    int updateTaskPreExecutionParam(Long preExecutionId, Long preExecutingProcess, TaskExecutionParam executionParam);

    void deleteProcessPreExecution(Long preExecutionId);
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
