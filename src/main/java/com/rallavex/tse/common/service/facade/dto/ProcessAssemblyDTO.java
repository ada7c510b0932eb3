/*
 * Bundles one process definition for transfer: the process record, its tasks, the relations
 * between DAG nodes, the schedule type and the schedule settings.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.rallavex.tse.common.service.facade.constant.TaskScheduleType;
import lombok.Data;

import java.util.List;

/**
 * Lombok generates accessors, equals, hashCode and toString over all five fields.
 */
@Data
public class ProcessAssemblyDTO {

    /**
     * 程序详情
     */
    private ProcessDTO process;

    /**
     * 任务信息
     */
    public List<TaskDTO> tasks;

    /**
     * dag节点之间的关系信息
     */
    private List<TaskGuidRelationDTO> taskRelations;

    /**
     * 调度类型
     */
    private TaskScheduleType scheduleType;

    /**
     * 调度信息
     */
    private ScheduleConfigDTO scheduleConfig;
}
