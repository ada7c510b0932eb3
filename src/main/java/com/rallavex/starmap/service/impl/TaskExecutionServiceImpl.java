/*
 * Persists task execution contexts and pre-execution records through mappers fetched from the
 * SessionFactory on every call. Contexts are created in one of two ways. trySaveExecutionContext
 * turns a duplicate key into false, so callers can tell when a context already exists.
 * saveExecutingContext inserts or updates by id. Contexts are read by id, by task and parallel
 * number, or by query, and removed by id. Pre-execution records are inserted in batches with
 * defaults filled in, marked as executing under a context id, given new parameters, and deleted by
 * process instance or by id.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.service.TaskExecutionService;
import com.rallavex.starmap.service.mapper.TaskExecutionContextMapper;
import com.rallavex.starmap.service.model.convert.TaskExecutionConverter;
import com.rallavex.starmap.service.model.query.ExecutingContextQuery;
import com.rallavex.starmap.service.model.query.PreExecutionQuery;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskExecutionContextDO;
import com.rallavex.starmap.service.po.TaskPreExecutionDO;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

/**
 * 执行上下文与预执行记录的存储。task_execution_context 上 (task_id, parallel_no) 唯一，
 * 同一任务同一并行号只能有一个执行中的上下文。
 */
public class TaskExecutionServiceImpl implements TaskExecutionService {

    private static final Logger log = LoggerFactory.getLogger(TaskExecutionServiceImpl.class);

    /**
     * Flag value written by updatePreExecutingProcess; addTaskPreExecution defaults new records to
     * 0 instead.
     */
    private static final Byte EXECUTING = 1;

    private final SessionFactory sessionFactory;

    private final ScheduledExecutorService executorService;

    public TaskExecutionServiceImpl(SessionFactory sessionFactory, ScheduledExecutorService executorService) {
        this.sessionFactory = sessionFactory;
        this.executorService = executorService;
    }

    /**
     * 已有同一任务同一并行号的上下文时返回 false
     */
    @Override
    public boolean trySaveExecutionContext(String ctxId, TaskExecutionContext context) {
        // The row id comes from the converted context, not from the ctxId argument.
        TaskExecutionContextDO contextDO = TaskExecutionConverter.INSTANCE.executionContextToDO(context);
        try {
            return sessionFactory.getTaskExecutionContextMapper().insert(contextDO) > 0;
        } catch (DuplicateKeyException e) {
            log.info("execution context of task {} parallel {} exists", context.getTaskId(), context.getParallelNo());
            return false;
        }
    }

    @Override
    public void saveExecutingContext(String ctxId, TaskExecutionContext context) {
        TaskExecutionContextMapper mapper = sessionFactory.getTaskExecutionContextMapper();
        TaskExecutionContextDO contextDO = TaskExecutionConverter.INSTANCE.executionContextToDO(context);
        // Chooses the write by primary key: when no row exists the non-null fields are inserted,
        // otherwise only the non-null fields are updated.
        if (Objects.isNull(mapper.selectByPrimaryKey(contextDO.getId()))) {
            mapper.insertSelective(contextDO);
        } else {
            mapper.updateByPrimaryKeySelective(contextDO);
        }
    }

    @Override
    public TaskExecutionContext getExecutionContext(Long taskId, String parallelNo) {
        ExecutingContextQuery query = new ExecutingContextQuery();
        query.setTaskId(taskId);
        query.setParallelNo(parallelNo);
        List<TaskExecutionContextDO> list = sessionFactory.getTaskExecutionContextMapper()
                .selectByEntity(new QueryEntity<>(query));
        // Returns null when nothing matches; when several rows match, only the first one returned
        // is used.
        return CollectionUtils.isEmpty(list) ? null : TaskExecutionConverter.INSTANCE.executionContextToModel(list.get(0));
    }

    @Override
    public void deleteExecutingContext(TaskExecutionContext executionContext) {
        sessionFactory.getTaskExecutionContextMapper().deleteByPrimaryKey(executionContext.getId());
    }

    @Override
    public void rollbackExecutingContext(TaskExecutionContext executionContext) {
        // Removes the row in exactly the same way as deleteExecutingContext.
        sessionFactory.getTaskExecutionContextMapper().deleteByPrimaryKey(executionContext.getId());
    }

    @Override
    public int addTaskPreExecution(List<TaskPreExecution> taskPreExecutions) {
        // Null or empty input returns 0 without touching the database.
        if (CollectionUtils.isEmpty(taskPreExecutions)) {
            return 0;
        }
        List<TaskPreExecutionDO> list = StreamUtils.toList(taskPreExecutions,
                TaskExecutionConverter.INSTANCE::preExecutionToDO);
        for (TaskPreExecutionDO preExecutionDO : list) {
            // Each converted record receives defaults through ObjectsUtils.putIfAbsent: a new Date
            // is supplied for gmtCreate and 0 for isExecuting.
            ObjectsUtils.putIfAbsent(preExecutionDO::getGmtCreate, preExecutionDO::setGmtCreate, Date::new);
            ObjectsUtils.putIfAbsent(preExecutionDO::getIsExecuting, preExecutionDO::setIsExecuting, () -> (byte) 0);
        }
        // Returns the row count reported by the batch insert.
        return sessionFactory.getTaskPreExecuteMapper().insertBatch(list);
    }

    @Override
    public List<TaskPreExecution> listTaskPreExecution(PreExecutionQuery query) {
        return StreamUtils.toList(sessionFactory.getTaskPreExecuteMapper().selectByEntity(new QueryEntity<>(query)),
                TaskExecutionConverter.INSTANCE::preExecutionToModel);
    }

    @Override
    public TaskExecutionContext getExecutionContext(String ctxId) {
        // The result of the primary-key lookup is passed to the converter as is.
        return TaskExecutionConverter.INSTANCE.executionContextToModel(
                sessionFactory.getTaskExecutionContextMapper().selectByPrimaryKey(ctxId));
    }

    /**
     * 调用方传入（任务 id, 流程实例 id 列表, 上下文 id），把这些预执行记录标记为执行中
     */
    @Override
    public int updatePreExecutingProcess(Long taskId, List<Long> processInstanceIds, String ctxId) {
        // An empty list returns 0, so no update is ever issued with an empty id set.
        if (CollectionUtils.isEmpty(processInstanceIds)) {
            return 0;
        }
        // Writes EXECUTING (1) and the context id onto the given task's rows for those process
        // instance ids, and returns the number of rows updated.
        return sessionFactory.getTaskPreExecuteMapper().updateExecution(taskId, processInstanceIds, EXECUTING, ctxId);
    }

    @Override
    public int updateTaskPreExecutionParam(Long taskId, Long processInstanceId, TaskExecutionParam executionParam) {
        // The parameter object is serialized to a string by the converter before it is stored on
        // the row that matches the task id and process instance id.
        return sessionFactory.getTaskPreExecuteMapper().updateTaskPreExecutionParam(taskId, processInstanceId,
                TaskExecutionConverter.INSTANCE.paramToString(executionParam));
    }

    @Override
    public void deleteProcessPreExecution(Long processInstanceId) {
        sessionFactory.getTaskPreExecuteMapper().deleteByProcessId(processInstanceId);
    }

    @Override
    public void deletePreExecution(List<Long> preExecutionIds) {
        // A null or empty id list skips the delete.
        if (CollectionUtils.isEmpty(preExecutionIds)) {
            return;
        }
        sessionFactory.getTaskPreExecuteMapper().deleteByPrimaryKeys(preExecutionIds);
    }

    @Override
    public List<TaskExecutionContext> listTaskExecutingContext(ExecutingContextQuery executingContextQuery) {
        return StreamUtils.toList(sessionFactory.getTaskExecutionContextMapper()
                        .selectByEntity(new QueryEntity<>(executingContextQuery)),
                TaskExecutionConverter.INSTANCE::executionContextToModel);
    }

    @Override
    public void updateExecutionContextLastCheckTime(String ctxId, Date lastCheckTime) {
        // Only id and lastCheckTime are set, so the selective update changes just the check time
        // and every other column keeps its value.
        TaskExecutionContextDO update = new TaskExecutionContextDO();
        update.setId(ctxId);
        update.setLastCheckTime(lastCheckTime);
        sessionFactory.getTaskExecutionContextMapper().updateByPrimaryKeySelective(update);
    }
}
