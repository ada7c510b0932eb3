/*
 * Callback for due schedule triggers: it builds a trigger context from the trigger's schedule
 * configuration and passes it to CommandTrigger, which turns it into a published command. A
 * missing configuration or a switch flag set to FALSE stops it before any lookup.
 */
package com.rallavex.starmap.scheduler.trigger;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.TaskServiceAdapter;
import com.rallavex.starmap.service.quartz.QuartzTrigger;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时触发回调：把到点的触发器转换为触发上下文交给 CommandTrigger；关闭的调度不触发
 */
public class DefaultQuartzTrigger implements QuartzTrigger {

    private static final Logger log = LoggerFactory.getLogger(DefaultQuartzTrigger.class);

    private final CommandTrigger commandTrigger;

    private final TaskServiceAdapter taskServiceAdapter;

    public DefaultQuartzTrigger(CommandTrigger commandTrigger, TaskServiceAdapter taskServiceAdapter) {
        this.commandTrigger = commandTrigger;
        this.taskServiceAdapter = taskServiceAdapter;
    }

    @Override
    public void trigger(TaskQuartzTrigger trigger) {
        ScheduleConfig scheduleConfig = trigger.getScheduleConfig();
        // Objects.equals against Boolean.FALSE makes a null switch flag count as switched on.
        if (Objects.isNull(scheduleConfig) || Objects.equals(scheduleConfig.getSwitchFlag(), Boolean.FALSE)) {
            log.info("schedule of trigger {} is absent or switched off", trigger.getId());
            return;
        }
        TriggerContext triggerContext = new TriggerContext();
        triggerContext.setTaskId(scheduleConfig.getTaskId());
        triggerContext.setProcessId(scheduleConfig.getProcessId());
        // The task id is looked up even when the schedule names a process; when the lookup returns
        // null the tenant is left null.
        Task task = taskServiceAdapter.getById(scheduleConfig.getTaskId());
        triggerContext.setTenantId(Objects.isNull(task) ? null : task.getTenantId());
        // The trigger's own type, when present, overrides the schedule type of the configuration.
        triggerContext.setTriggerType(Objects.isNull(trigger.getType()) ? scheduleConfig.getScheduleType()
                : TaskScheduleType.byValue(trigger.getType()));
        triggerContext.setOperator(scheduleConfig.getOperator());
        // The trigger's data becomes the params of the published command.
        triggerContext.setParams(trigger.getData());
        commandTrigger.trigger(triggerContext);
    }
}
