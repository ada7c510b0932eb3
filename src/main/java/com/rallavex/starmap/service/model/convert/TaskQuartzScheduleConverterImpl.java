/*
 * Supplies the trigger mapping that the schedule converter leaves abstract, copying every field
 * between TaskQuartzTrigger and TaskQuartzTriggerDO. The schedule methods come unchanged from the
 * interface's defaults. The data map is the one field converted, through this instance's
 * MapStringConverter; everything else passes straight through. Both methods return null for null
 * input.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.service.po.TaskQuartzTriggerDO;

/**
 * TaskQuartzScheduleConverterImpl
 *
 */
public class TaskQuartzScheduleConverterImpl implements TaskQuartzScheduleConverter {

    /**
     * Used only for the trigger's data field, in both directions.
     */
    private final MapStringConverter mapStringConverter = new MapStringConverter();

    @Override
    public TaskQuartzTrigger triggerToModel(TaskQuartzTriggerDO nextTrigger) {
        if (nextTrigger == null) {
            return null;
        }

        TaskQuartzTrigger taskQuartzTrigger = new TaskQuartzTrigger();

        taskQuartzTrigger.setId(nextTrigger.getId());
        taskQuartzTrigger.setScheduleId(nextTrigger.getScheduleId());
        taskQuartzTrigger.setType(nextTrigger.getType());
        taskQuartzTrigger.setMemo(nextTrigger.getMemo());
        taskQuartzTrigger.setPriority(nextTrigger.getPriority());
        // Next and previous trigger times are copied as they are; no time is computed or adjusted
        // in this mapping.
        taskQuartzTrigger.setNextTriggerTime(nextTrigger.getNextTriggerTime());
        taskQuartzTrigger.setPrevTriggerTime(nextTrigger.getPrevTriggerTime());
        taskQuartzTrigger.setStatus(nextTrigger.getStatus());
        taskQuartzTrigger.setStartTime(nextTrigger.getStartTime());
        taskQuartzTrigger.setEndTime(nextTrigger.getEndTime());
        // stringToMap reverses the mapToString used in triggerToDO, so both must keep the same
        // format for stored trigger data to read back unchanged.
        taskQuartzTrigger.setData(mapStringConverter.stringToMap(nextTrigger.getData()));
        taskQuartzTrigger.setCreateOperator(nextTrigger.getCreateOperator());
        taskQuartzTrigger.setUpdateOperator(nextTrigger.getUpdateOperator());
        taskQuartzTrigger.setGmtUpdate(nextTrigger.getGmtUpdate());
        taskQuartzTrigger.setGmtCreate(nextTrigger.getGmtCreate());

        return taskQuartzTrigger;
    }

    @Override
    public TaskQuartzTriggerDO triggerToDO(TaskQuartzTrigger nextTriggerRecord) {
        if (nextTriggerRecord == null) {
            return null;
        }

        TaskQuartzTriggerDO taskQuartzTriggerDO = new TaskQuartzTriggerDO();

        taskQuartzTriggerDO.setId(nextTriggerRecord.getId());
        taskQuartzTriggerDO.setScheduleId(nextTriggerRecord.getScheduleId());
        taskQuartzTriggerDO.setType(nextTriggerRecord.getType());
        taskQuartzTriggerDO.setMemo(nextTriggerRecord.getMemo());
        taskQuartzTriggerDO.setPriority(nextTriggerRecord.getPriority());
        taskQuartzTriggerDO.setNextTriggerTime(nextTriggerRecord.getNextTriggerTime());
        taskQuartzTriggerDO.setPrevTriggerTime(nextTriggerRecord.getPrevTriggerTime());
        taskQuartzTriggerDO.setStatus(nextTriggerRecord.getStatus());
        taskQuartzTriggerDO.setStartTime(nextTriggerRecord.getStartTime());
        taskQuartzTriggerDO.setEndTime(nextTriggerRecord.getEndTime());
        // Data is the one field encoded on the way to the DO; every other setter here takes the
        // model's value as it is.
        taskQuartzTriggerDO.setData(mapStringConverter.mapToString(nextTriggerRecord.getData()));
        taskQuartzTriggerDO.setCreateOperator(nextTriggerRecord.getCreateOperator());
        taskQuartzTriggerDO.setUpdateOperator(nextTriggerRecord.getUpdateOperator());
        taskQuartzTriggerDO.setGmtUpdate(nextTriggerRecord.getGmtUpdate());
        taskQuartzTriggerDO.setGmtCreate(nextTriggerRecord.getGmtCreate());

        return taskQuartzTriggerDO;
    }
}
