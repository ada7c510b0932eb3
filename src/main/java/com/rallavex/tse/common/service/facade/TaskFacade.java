package com.rallavex.tse.common.service.facade;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.common.service.facade.dto.MultiAddTaskDTO;
import com.rallavex.tse.common.service.facade.dto.QueryTaskRequest;
import com.rallavex.tse.common.service.facade.dto.RpcResult;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskBriefDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDeleteRequest;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;

import java.util.List;
import java.util.Map;

/**
 * 任务接口
 */
public interface TaskFacade {

    /**
     * 根据任务ID获取任务信息
     */
    RpcResult<TaskDTO> getTask(Long taskId);

    /**
     * 根据查询条件分页查询任务列表
     */
    RpcResult<List<TaskBriefDTO>> queryTasks(QueryTaskRequest queryTaskRequest);

    /**
     * 根据任务ID获取任务信息
     */
    RpcResult<TaskBriefDTO> getTaskBrief(Long taskId);

    /**
     * 增加一个任务.
     */
    RpcResult<TaskDTO> addTask(TaskDTO taskDTO);

    /**
     * 根据任务guid获取任务信息
     */
    RpcResult<TaskBriefDTO> getBriefTaskByGuid(String tenantId, String taskGuid);

    /**
     * 根据任务guid获取任务信息
     */
    RpcResult<TaskDTO> getTaskByGuid(String tenantId, String taskGuid);

    /**
     * 批量创建任务.
     */
    RpcResult<List<TaskDTO>> addTaskBatch(List<TaskDTO> taskDTOS);

    /**
     * 多任务创建接口
     * <p>1.属于同一个工程的任务同时创建，tenantId 相同</p>
     * <p>2.存在属性引用相互引用关系</p>
     * <p>3.存在相互依赖关系</p>
     *
     * @param multiAddTaskDTO 带有依赖信息的多个任务
     */
    RpcResult<Map<String, Long>> multiAddTask(MultiAddTaskDTO multiAddTaskDTO);

    /**
     * 更新task
     */
    RpcResult<Integer> updateTask(TaskDTO taskDTO);

    /**
     * 更新任务依赖关系(更新splitDependencies属性).
     */
    RpcResult<Integer> updateTaskPreRelation(Long taskId, List<TaskRelationDTO> taskRelationDTOS);

    /**
     * 更新任务调度配置.
     */
    RpcResult<Integer> updateTaskScheduleConfig(Long taskId, Byte scheduleType, ScheduleConfigDTO scheduleConfigDTO);

    /**
     * 批量更新任务调度配置.
     */
    RpcResult<List<Long>> updateTaskScheduleConfigBatch(List<Long> taskIds, Byte scheduleType, ScheduleConfigDTO scheduleConfigDTO);

    /**
     * 删除任务.
     */
    RpcResult<Integer> deleteTask(Long taskId);

    /**
     * 按照ID，批量删除任务(同步删除).
     */
    RpcResult<List<Long>> deleteTaskByIds(List<Long> taskIds);

    /**
     * 批量删除(异步删除)
     */
    RpcResult<Void> asyncDeleteTask(TaskDeleteRequest request);

    /**
     * 根据任务的id执行该任务，同步.
     */
    RpcResult<Void> executeTask(Long taskId, JSONObject parameters);

    /**
     * 根据任务的id执行该任务分支，同步.
     */
    RpcResult<Void> executeTaskBranch(Long taskId, JSONObject parameters);

    /**
     * 根据任务的id执行该任务，异步.
     */
    RpcResult<Long> processTask(Long taskId, JSONObject parameters);

    /**
     * 终止该任务及其下游的任务.
     */
    RpcResult<Integer> stopTaskBranch(List<Long> taskIds);
}
