/*
 * Carries what is needed to publish one command: a task or process id, trigger type, process task
 * type, tenant, operator and params. CommandTrigger prefers processId when both ids are set.
 */
package com.rallavex.starmap.scheduler.trigger;

import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskScheduleType;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 触发上下文：触发一个任务（taskId）或一个流程（processId）
 */
@Data
public class TriggerContext implements Serializable {

    private static final long serialVersionUID = -3550813585316212416L;

    private Long taskId;

    private Long processId;

    private TaskScheduleType triggerType;

    private ProcessTaskType processTaskType;

    private String tenantId;

    private String operator;

    private Map<String, Object> params;
}
