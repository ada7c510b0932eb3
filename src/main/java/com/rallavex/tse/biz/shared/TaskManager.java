package com.rallavex.tse.biz.shared;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.tse.common.service.facade.dto.MultiAddTaskDTO;
import com.rallavex.tse.common.service.facade.dto.RpTaskComplementRequest;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskBriefDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDeleteRequest;
import com.rallavex.tse.common.service.facade.dto.TaskProcessInstanceDTO;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.List;
import java.util.Map;

/**
 * Task lookups, changes and runs, keyed either by numeric task id or by tenant id plus task guid.
 */
public interface TaskManager {
    TaskBriefDTO getTaskBrief(Long taskId);
    /**
     * 添加-普通任务
     * @param taskDTO
     * @return
     */
    TaskDTO addTask(TaskDTO taskDTO);

    /**
     * 批量添加-普通任务
     * @param taskDTOList
     * @return
     */
    List<TaskDTO> addTaskBatch(List<TaskDTO> taskDTOList);

    /**
     * 修改-普通任务
     * @param taskDTO
     * @return
     */
    int updateTask(TaskDTO taskDTO);

    int deleteTask(Long taskId);

    /**
     * Runs by numeric id with JSON params; the guid-keyed overload below takes a plain Map
     * instead.
     */
    void executeTask(Long taskId, JSONObject param);

    /**
     * 修改任务前置依赖关系
     *
     * @param taskId
     * @param preTaskRelations
     * @return
     */
    int updateTaskPreRelation(Long taskId, List<TaskRelationDTO> preTaskRelations);

    /**
     * 修改任务触发规则
     *
     * @param taskId
     * @param scheduleType
     * @param scheduleConfig
     * @return
     */
    int updateTaskScheduleConfig(Long taskId, Byte scheduleType, ScheduleConfigDTO scheduleConfig);

    /**
     * 批量修改任务调度策略
     *
     * @param taskIds
     * @param scheduleType
     * @param scheduleConfig
     * @return
     */
    List<Long> updateTaskScheduleConfigBatch(List<Long> taskIds, Byte scheduleType, ScheduleConfigDTO scheduleConfig);

    /**
     * 批量删除任务
     * @param taskIds
     * @return
     */
    List<Long> deleteTaskByIds(List<Long> taskIds);

    /**
     * Takes the numeric id and a remark for the command; the CommandType picks which action the
     * scheduler performs.
     */
    void execute(CommandType commandType, Long taskId, String remark, TaskParam taskParam);

    void executeTaskBranch(Long taskId, JSONObject param);

    /**
     * A task guid is looked up together with the tenant id, so the same task guid may resolve
     * differently under another tenant.
     */
    TaskDTO getTaskByGuid(String tenantId, String guid);

    /**
     * 查询任务
     * @param taskId
     * @return
     */
    TaskDTO get(Long taskId);

    /**
     * Returns a page of core Task models, not TaskDTOs.
     */
    Page<Task> pageTask(Page<Task> taskPage, PageTaskQuery query);

    /**
     * Removal is asynchronous, so the task may still exist when this returns.
     */
    void asyncDeleteTask(TaskDeleteRequest deleteRequest);

    /**
     * 任务直接上线，返回任务上线通过的processInstance id
     * @param taskId
     * @param params
     * @return
     */
    Long processTask(Long taskId, JSONObject params);

    TaskBriefDTO getBriefTaskByGuid(String tenantId, String guid);

    /**
     * Same as the id-keyed executeTask, but the task is found by tenant id and task guid.
     */
    void executeTask(String tenantId, String guid, Map<String, Object> params);

    void executeTaskBranch(String tenantId,String guid, Map<String, Object> params);

    /**
     * Returns a Long for the complement run it starts.
     */
    Long executeComplement(RpTaskComplementRequest dto);

    TaskProcessInstanceDTO getTaskProcessInstance(Long processInstanceId);

    /**
     * 任务批量创建
     * @param request 任务批量创建请求
     * @return 返回批量创建的任务name、id的映射
     */
    Map<String, Long> multiAddTask(MultiAddTaskDTO request);

    /**
     * 终止分支任务
     * @param taskIds 任务ID列表
     * @return
     */
    Integer stopTaskBranch(List<Long> taskIds);

    /**
     * 检查并获取 ScheduleConfig
     *
     * @param scheduleType 调度类型
     * @param dto 调度配置对象
     * @return ScheduleConfig 对象
     */
    ScheduleConfig checkAndGetScheduleConfig(Byte scheduleType, ScheduleConfigDTO dto);

    /**
     * 将 ScheduleConfig 转换为 ScheduleConfigDTO
     *
     * @param scheduleConfig 调度配置对象
     * @return ScheduleConfigDTO 对象
     */
    ScheduleConfigDTO convertScheduleConfigToDTO(ScheduleConfig scheduleConfig);
}
