/*
 * Maps schedules and triggers between the core models and the DOs. The schedule methods are
 * hand-written defaults: the DO keeps the schedule type as a value and the config as JSON.
 * scheduleToModel resolves the type first so that stringToConfig can pick the config class.
 * Trigger mapping stays abstract for the implementing class that INSTANCE loads.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.po.TaskQuartzScheduleDO;
import com.rallavex.starmap.service.po.TaskQuartzTriggerDO;

import java.util.Objects;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * TaskQuartzScheduleConverter
 *
 */
@Mapper(uses = MapStringConverter.class)
public interface TaskQuartzScheduleConverter {

    TaskQuartzScheduleConverter INSTANCE = Mappers.getMapper(TaskQuartzScheduleConverter.class);

    default ScheduleConfig scheduleToModel(TaskQuartzScheduleDO scheduleDO) {
        if (scheduleDO == null) {
            return null;
        }

        ScheduleConfig scheduleConfig = new ScheduleConfig();
        scheduleConfig.setId(scheduleDO.getId());
        scheduleConfig.setTaskId(scheduleDO.getTaskId());
        scheduleConfig.setProcessId(scheduleDO.getProcessId());
        scheduleConfig.setSwitchFlag(scheduleDO.getSwitchFlag());
        // This must run before the setConfig below, which reads the schedule type back from
        // scheduleConfig to choose the config class.
        scheduleConfig.setScheduleType(TaskScheduleType.byValue(scheduleDO.getType()));
        // The model's operator comes from the DO's update operator; the create operator is not
        // read.
        scheduleConfig.setOperator(scheduleDO.getUpdateOperator());
        scheduleConfig.setConfig(stringToConfig(scheduleConfig.getScheduleType(), scheduleDO.getConfig()));
        scheduleConfig.setGmtCreate(scheduleDO.getGmtCreate());
        return scheduleConfig;
    }

    /**
     * Requires a non-null scheduleConfig with a non-null schedule type, since both are
     * dereferenced unchecked. The DO is marked not deleted, gets the operator as both creator and
     * updater, and has gmtCreate left unset.
     */
    default TaskQuartzScheduleDO convertDO(ScheduleConfig scheduleConfig) {
        TaskQuartzScheduleDO taskQuartzScheduleDO = new TaskQuartzScheduleDO();

        taskQuartzScheduleDO.setId(scheduleConfig.getId());
        taskQuartzScheduleDO.setType(scheduleConfig.getScheduleType().getValue());
        taskQuartzScheduleDO.setConfig(JsonUtils.toString(scheduleConfig.getConfig()));
        taskQuartzScheduleDO.setTaskId(scheduleConfig.getTaskId());
        taskQuartzScheduleDO.setProcessId(scheduleConfig.getProcessId());
        taskQuartzScheduleDO.setIsDelete(false);
        taskQuartzScheduleDO.setSwitchFlag(scheduleConfig.getSwitchFlag());
        taskQuartzScheduleDO.setCreateOperator(scheduleConfig.getOperator());
        taskQuartzScheduleDO.setUpdateOperator(scheduleConfig.getOperator());
        return taskQuartzScheduleDO;
    }

    default String configToString(ScheduleConfig.Config config) {
        return JsonUtils.toString(config);
    }

    /**
     * An INTERVAL type parses into IntervalConfig and CRON into CronConfig. Any other type, null
     * included, returns null without reading the string.
     */
    default ScheduleConfig.Config stringToConfig(TaskScheduleType scheduleType, String string) {
        if (Objects.equals(scheduleType, TaskScheduleType.INTERVAL)) {
            return JsonUtils.toObject(string, ScheduleConfig.IntervalConfig.class);
        } else if (Objects.equals(scheduleType, TaskScheduleType.CRON)) {
            return JsonUtils.toObject(string, ScheduleConfig.CronConfig.class);
        }
        return null;
    }

    TaskQuartzTrigger triggerToModel(TaskQuartzTriggerDO nextTrigger);

    TaskQuartzTriggerDO triggerToDO(TaskQuartzTrigger nextTriggerRecord);
}
