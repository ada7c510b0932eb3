/*
 * Serves task operations over Dubbo by handing each call to TaskManager and wrapping the outcome
 * in an RpcResult. The three reads getTask, queryTasks and getTaskBrief build a success result
 * directly, so any exception they hit reaches the caller instead of becoming an error result.
 * Every other method runs through the inherited tryCatch. It maps a RallavexException to that
 * exception's own code and message, and logs anything else under one generic code. The facade
 * holds no state beyond the injected manager.
 */
package com.rallavex.tse.biz.impl;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.biz.shared.convert.TaskSharedConverter;
import com.rallavex.tse.common.service.facade.TaskFacade;
import com.rallavex.tse.common.service.facade.dto.MultiAddTaskDTO;
import com.rallavex.tse.common.service.facade.dto.QueryTaskRequest;
import com.rallavex.tse.common.service.facade.dto.RpcResult;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskBriefDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDeleteRequest;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * TaskFacade实现
 *
 */
@DubboService
public class TaskFacadeImpl extends BaseFacade implements TaskFacade {

  @Resource
  private TaskManager taskManager;

  @Override
  public RpcResult<TaskDTO> getTask(Long taskId) {
    // The manager's return value is wrapped as a success result as is, even if it is null.
    return RpcResult.success(taskManager.get(taskId));
  }

  @Override
  public RpcResult<List<TaskBriefDTO>> queryTasks(QueryTaskRequest queryTaskRequest) {
    Page<Task> pages = new Page<>();
    // An Integer.MAX_VALUE page size lets the single page hold every matching task, so this acts
    // as an unpaged list query.
    pages.setSize(Integer.MAX_VALUE);
    PageTaskQuery pageTaskQuery = new PageTaskQuery();
    // A null request leaves guids, tenant and ids unset, so the query runs with whatever defaults
    // PageTaskQuery has.
    if (Objects.nonNull(queryTaskRequest)) {
      pageTaskQuery.setGuids(queryTaskRequest.getGuids());
      pageTaskQuery.setTenantId(queryTaskRequest.getTenantId());
      pageTaskQuery.setIds(queryTaskRequest.getIds());
    }
    Page<Task> taskPage = taskManager.pageTask(pages, pageTaskQuery);
    List<Task> records = taskPage.getRecords();
    // Each Task record in the page is mapped to a TaskBriefDTO through the shared converter
    // instance.
    return RpcResult.success(StreamUtils.toList(records, TaskSharedConverter.INSTANCE::convertToBriefDTO));
  }


  @Override
  public RpcResult<TaskBriefDTO> getTaskBrief(Long taskId) {
    return RpcResult.success(taskManager.getTaskBrief(taskId));
  }

  @Override
  public RpcResult<TaskDTO> addTask(TaskDTO task) {
    // From here on, each call goes through tryCatch. A thrown RallavexException becomes an error
    // result carrying its code. Any other exception is logged and reported with the generic code.
    return tryCatch(() -> taskManager.addTask(task));
  }

  @Override
  public RpcResult<TaskBriefDTO> getBriefTaskByGuid(String tenantId, String guid) {
    return tryCatch(() -> taskManager.getBriefTaskByGuid(tenantId, guid));
  }

  @Override
  public RpcResult<TaskDTO> getTaskByGuid(String tenantId, String guid) {
    return tryCatch(() -> taskManager.getTaskByGuid(tenantId, guid));
  }

  @Override
  public RpcResult<List<TaskDTO>> addTaskBatch(List<TaskDTO> taskList) {
    // A failure anywhere in the batch yields one error result for the whole call, and no partial
    // list is returned.
    return tryCatch(() -> taskManager.addTaskBatch(taskList));
  }

  @Override
  public RpcResult<Map<String, Long>> multiAddTask(MultiAddTaskDTO multiAddTask) {
    return tryCatch(() -> taskManager.multiAddTask(multiAddTask));
  }

  @Override
  public RpcResult<Integer> updateTask(TaskDTO task) {
    return tryCatch(() -> taskManager.updateTask(task));
  }

  @Override
  public RpcResult<Integer> updateTaskPreRelation(Long taskId, List<TaskRelationDTO> preRelationList) {
    return tryCatch(() -> taskManager.updateTaskPreRelation(taskId, preRelationList));
  }


  /**
   * 修改task调度配置
   */
  @Override
  public RpcResult<Integer> updateTaskScheduleConfig(Long taskId, Byte scheduleType,
      ScheduleConfigDTO scheduleConfigDTO) {
    return tryCatch(() -> taskManager.updateTaskScheduleConfig(taskId, scheduleType, scheduleConfigDTO));
  }

  /**
   * 批量修改task调度配置
   */
  @Override
  public RpcResult<List<Long>> updateTaskScheduleConfigBatch(List<Long> taskIds, Byte scheduleType,
      ScheduleConfigDTO scheduleConfigDTO) {
    return tryCatch(() -> taskManager.updateTaskScheduleConfigBatch(taskIds, scheduleType, scheduleConfigDTO));
  }

  @Override
  public RpcResult<Integer> deleteTask(Long taskId) {
    return tryCatch(() -> taskManager.deleteTask(taskId));
  }

  @Override
  public RpcResult<List<Long>> deleteTaskByIds(List<Long> taskIds) {
    return tryCatch(() -> taskManager.deleteTaskByIds(taskIds));
  }

  @Override
  public RpcResult<Void> asyncDeleteTask(TaskDeleteRequest taskDeleteRequest) {
    // The manager call returns nothing, so the lambda returns null to fit ResultFunction. On
    // success the caller gets a success result whose data is null.
    return tryCatch(() -> {
      taskManager.asyncDeleteTask(taskDeleteRequest);
      return null;
    });
  }

  @Override
  public RpcResult<Void> executeTask(Long taskId, JSONObject params) {
    // This uses the same null-returning wrapper as asyncDeleteTask, so only a failure carries
    // information back.
    return tryCatch(() -> {
      taskManager.executeTask(taskId, params);
      return null;
    });
  }

  @Override
  public RpcResult<Void> executeTaskBranch(Long taskId, JSONObject params) {
    return tryCatch(() -> {
      taskManager.executeTaskBranch(taskId, params);
      return null;
    });
  }


  @Override
  public RpcResult<Long> processTask(Long taskId, JSONObject params) {
    // Unlike executeTask, this passes the manager's Long result back inside the success result.
    return tryCatch(() -> taskManager.processTask(taskId, params));
  }

  @Override
  public RpcResult<Integer> stopTaskBranch(List<Long> taskIds) {
    return tryCatch(() -> taskManager.stopTaskBranch(taskIds));
  }
}
