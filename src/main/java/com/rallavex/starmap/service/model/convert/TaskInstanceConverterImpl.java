/*
 * Hand-written implementation of the task instance mapper that copies every field between
 * TaskInstance and TaskInstanceDO. The two id lists go through the interface's idsToString and
 * stringToIds, and the result goes through its JSON helpers. The param map goes through this
 * class's own MapStringConverter. Null input gives null output.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.service.po.TaskInstanceDO;

/**
 * TaskInstanceConverter implementation
 *
 */
public class TaskInstanceConverterImpl implements TaskInstanceConverter {

    /**
     * Used for the param map in both directions and for nothing else in this class.
     */
    private final MapStringConverter mapStringConverter = new MapStringConverter();

    @Override
    public TaskInstanceDO instanceToDO(TaskInstance taskInstance) {
        if (taskInstance == null) {
            return null;
        }

        TaskInstanceDO taskInstanceDO = new TaskInstanceDO();

        taskInstanceDO.setId(taskInstance.getId());
        taskInstanceDO.setTenantId(taskInstance.getTenantId());
        taskInstanceDO.setWorkspaceId(taskInstance.getWorkspaceId());
        taskInstanceDO.setCtxId(taskInstance.getCtxId());
        taskInstanceDO.setProcessId(taskInstance.getProcessId());
        taskInstanceDO.setTaskId(taskInstance.getTaskId());
        taskInstanceDO.setStatus(taskInstance.getStatus());
        // Both id lists are stored sorted and comma-joined, so a model read back after saving
        // holds its ids in ascending order. An empty list is saved as null and comes back as an
        // empty list, not null.
        taskInstanceDO.setProcessInstanceIds(idsToString(taskInstance.getProcessInstanceIds()));
        taskInstanceDO.setPostTaskIds(idsToString(taskInstance.getPostTaskIds()));
        taskInstanceDO.setRetryCnt(taskInstance.getRetryCnt());
        taskInstanceDO.setStartTime(taskInstance.getStartTime());
        taskInstanceDO.setEndTime(taskInstance.getEndTime());
        taskInstanceDO.setCreateOperator(taskInstance.getCreateOperator());
        taskInstanceDO.setUpdateOperator(taskInstance.getUpdateOperator());
        taskInstanceDO.setGmtCreate(taskInstance.getGmtCreate());
        taskInstanceDO.setGmtUpdate(taskInstance.getGmtUpdate());
        taskInstanceDO.setParam(mapStringConverter.mapToString(taskInstance.getParam()));
        // The result object is kept as JSON text, which stringToResult in instanceToModel parses
        // back into a TaskInstanceResult.
        taskInstanceDO.setResult(resultToString(taskInstance.getResult()));

        return taskInstanceDO;
    }

    @Override
    public TaskInstance instanceToModel(TaskInstanceDO instanceDO) {
        if (instanceDO == null) {
            return null;
        }

        TaskInstance taskInstance = new TaskInstance();

        taskInstance.setId(instanceDO.getId());
        taskInstance.setTaskId(instanceDO.getTaskId());
        taskInstance.setTenantId(instanceDO.getTenantId());
        taskInstance.setWorkspaceId(instanceDO.getWorkspaceId());
        taskInstance.setCtxId(instanceDO.getCtxId());
        taskInstance.setProcessId(instanceDO.getProcessId());
        taskInstance.setStatus(instanceDO.getStatus());
        taskInstance.setProcessInstanceIds(stringToIds(instanceDO.getProcessInstanceIds()));
        taskInstance.setPostTaskIds(stringToIds(instanceDO.getPostTaskIds()));
        taskInstance.setRetryCnt(instanceDO.getRetryCnt());
        // stringToMap is the counterpart of the mapToString used in instanceToDO, so both must
        // agree on the stored param format.
        taskInstance.setParam(mapStringConverter.stringToMap(instanceDO.getParam()));
        taskInstance.setResult(stringToResult(instanceDO.getResult()));
        taskInstance.setStartTime(instanceDO.getStartTime());
        taskInstance.setEndTime(instanceDO.getEndTime());
        taskInstance.setCreateOperator(instanceDO.getCreateOperator());
        taskInstance.setUpdateOperator(instanceDO.getUpdateOperator());
        taskInstance.setGmtCreate(instanceDO.getGmtCreate());
        taskInstance.setGmtUpdate(instanceDO.getGmtUpdate());

        return taskInstance;
    }

}
