/*
 * Implements the process instance mapper by copying each field between TaskProcessInstance and
 * TaskProcessInstanceDO. Scalar fields pass through unchanged. Param and result are maps on the
 * model and strings on the DO, so they go through a MapStringConverter held by this instance. Both
 * methods return null for null input and otherwise build a fresh target.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.po.TaskProcessInstanceDO;

/**
 * TaskProcessInstanceConverter implementation
 *
 */
public class TaskProcessInstanceConverterImpl implements TaskProcessInstanceConverter {

    /**
     * Shared by both methods and the only conversion helper here; every other field is a plain
     * getter-to-setter copy.
     */
    private final MapStringConverter mapStringConverter = new MapStringConverter();

    @Override
    public TaskProcessInstance processInstanceToModel(TaskProcessInstanceDO processInstance) {
        if (processInstance == null) {
            return null;
        }

        TaskProcessInstance taskProcessInstance = new TaskProcessInstance();

        taskProcessInstance.setId(processInstance.getId());
        taskProcessInstance.setProcessId(processInstance.getProcessId());
        taskProcessInstance.setTenantId(processInstance.getTenantId());
        taskProcessInstance.setRemark(processInstance.getRemark());
        taskProcessInstance.setStartTaskId(processInstance.getStartTaskId());
        taskProcessInstance.setTriggerType(processInstance.getTriggerType());
        taskProcessInstance.setCommandType(processInstance.getCommandType());
        taskProcessInstance.setStatus(processInstance.getStatus());
        taskProcessInstance.setCreateOperator(processInstance.getCreateOperator());
        taskProcessInstance.setUpdateOperator(processInstance.getUpdateOperator());
        taskProcessInstance.setGmtCreate(processInstance.getGmtCreate());
        taskProcessInstance.setGmtUpdate(processInstance.getGmtUpdate());
        taskProcessInstance.setStartTime(processInstance.getStartTime());
        taskProcessInstance.setEndTime(processInstance.getEndTime());
        // Param and result use the same map encoding, so a change in MapStringConverter's format
        // alters both columns at once.
        taskProcessInstance.setParam(mapStringConverter.stringToMap(processInstance.getParam()));
        taskProcessInstance.setResult(mapStringConverter.stringToMap(processInstance.getResult()));

        return taskProcessInstance;
    }

    @Override
    public TaskProcessInstanceDO processInstanceToDO(TaskProcessInstance processInstance) {
        if (processInstance == null) {
            return null;
        }

        TaskProcessInstanceDO taskProcessInstanceDO = new TaskProcessInstanceDO();

        taskProcessInstanceDO.setId(processInstance.getId());
        taskProcessInstanceDO.setProcessId(processInstance.getProcessId());
        taskProcessInstanceDO.setTenantId(processInstance.getTenantId());
        taskProcessInstanceDO.setRemark(processInstance.getRemark());
        taskProcessInstanceDO.setStartTaskId(processInstance.getStartTaskId());
        taskProcessInstanceDO.setTriggerType(processInstance.getTriggerType());
        taskProcessInstanceDO.setCommandType(processInstance.getCommandType());
        taskProcessInstanceDO.setStatus(processInstance.getStatus());
        // Fields are set in a different order than in processInstanceToModel, but each getter
        // feeds only its own setter, so the order carries no meaning.
        taskProcessInstanceDO.setStartTime(processInstance.getStartTime());
        taskProcessInstanceDO.setEndTime(processInstance.getEndTime());
        taskProcessInstanceDO.setCreateOperator(processInstance.getCreateOperator());
        taskProcessInstanceDO.setUpdateOperator(processInstance.getUpdateOperator());
        taskProcessInstanceDO.setGmtCreate(processInstance.getGmtCreate());
        taskProcessInstanceDO.setGmtUpdate(processInstance.getGmtUpdate());
        // mapToString here must stay the inverse of stringToMap in processInstanceToModel;
        // otherwise a saved process instance will not read back with the same param and result.
        taskProcessInstanceDO.setParam(mapStringConverter.mapToString(processInstance.getParam()));
        taskProcessInstanceDO.setResult(mapStringConverter.mapToString(processInstance.getResult()));

        return taskProcessInstanceDO;
    }
}
