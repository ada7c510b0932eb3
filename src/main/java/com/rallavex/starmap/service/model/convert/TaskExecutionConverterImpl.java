/*
 * Converts task execution contexts and pre-executions between the core model objects and the
 * persistence DOs, copying field by field in both directions. In the DOs, id lists, params and
 * options are held as strings. The model-bound methods decode them with helpers inherited from
 * TaskExecutionConverter. The DO-bound methods encode them with the matching inherited helpers,
 * except options, which go through this instance's MapStringConverter. Each method returns null
 * for null input and otherwise builds a fresh target.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.service.po.TaskExecutionContextDO;
import com.rallavex.starmap.service.po.TaskPreExecutionDO;

/**
 * TaskExecutionConverter implementation
 *
 */
public class TaskExecutionConverterImpl implements TaskExecutionConverter {

    /**
     * In this class it is used only when writing the options map to the DO; reading options back
     * goes through the inherited stringToMapForString instead.
     */
    private final MapStringConverter mapStringConverter = new MapStringConverter();

    @Override
    public TaskExecutionContext executionContextToModel(TaskExecutionContextDO executionContext) {
        if (executionContext == null) {
            return null;
        }

        TaskExecutionContext taskExecutionContext = new TaskExecutionContext();

        taskExecutionContext.setId(executionContext.getId());
        // The DO keeps process instance ids as one string, which the inherited stringToIds expands
        // into a list.
        taskExecutionContext.setProcessInstanceIds(stringToIds(executionContext.getProcessInstanceIds()));
        taskExecutionContext.setTaskId(executionContext.getTaskId());
        taskExecutionContext.setParallelNo(executionContext.getParallelNo());
        taskExecutionContext.setTaskType(executionContext.getTaskType());
        taskExecutionContext.setTriggerTime(executionContext.getTriggerTime());
        taskExecutionContext.setLastCheckTime(executionContext.getLastCheckTime());
        taskExecutionContext.setParams(stringToParam(executionContext.getParams()));
        taskExecutionContext.setOptions(stringToMapForString(executionContext.getOptions()));
        taskExecutionContext.setTaskInstanceId(executionContext.getTaskInstanceId());
        taskExecutionContext.setOperator(executionContext.getOperator());
        // The DO keeps the enum constant's name, so valueOf restores the constant that name()
        // wrote in executionContextToDO. A stored name that matches no constant makes valueOf
        // throw IllegalArgumentException, and a null column leaves the model's type unset.
        if (executionContext.getProcessTaskType() != null) {
            taskExecutionContext.setProcessTaskType(ProcessTaskType.valueOf(executionContext.getProcessTaskType()));
        }

        return taskExecutionContext;
    }

    @Override
    public TaskExecutionContextDO executionContextToDO(TaskExecutionContext executionContext) {
        if (executionContext == null) {
            return null;
        }

        TaskExecutionContextDO taskExecutionContextDO = new TaskExecutionContextDO();

        taskExecutionContextDO.setId(executionContext.getId());
        taskExecutionContextDO.setTaskId(executionContext.getTaskId());
        taskExecutionContextDO.setParallelNo(executionContext.getParallelNo());
        taskExecutionContextDO.setProcessInstanceIds(idsToString(executionContext.getProcessInstanceIds()));
        taskExecutionContextDO.setTaskType(executionContext.getTaskType());
        taskExecutionContextDO.setTriggerTime(executionContext.getTriggerTime());
        taskExecutionContextDO.setLastCheckTime(executionContext.getLastCheckTime());
        taskExecutionContextDO.setOptions(mapStringConverter.mapToString(executionContext.getOptions()));
        taskExecutionContextDO.setTaskInstanceId(executionContext.getTaskInstanceId());
        // Because the type is stored by name, renaming a ProcessTaskType constant stops rows
        // written under the old name from reading back.
        if (executionContext.getProcessTaskType() != null) {
            taskExecutionContextDO.setProcessTaskType(executionContext.getProcessTaskType().name());
        }

        // paramToString is the inherited counterpart of the stringToParam used in
        // executionContextToModel, so the two must keep the same format.
        taskExecutionContextDO.setParams(paramToString(executionContext.getParams()));

        taskExecutionContextDO.setOperator(executionContext.getOperator());

        return taskExecutionContextDO;
    }

    @Override
    public TaskPreExecution preExecutionToModel(TaskPreExecutionDO preExecution) {
        if (preExecution == null) {
            return null;
        }

        TaskPreExecution taskPreExecution = new TaskPreExecution();

        taskPreExecution.setId(preExecution.getId());
        taskPreExecution.setTaskId(preExecution.getTaskId());
        taskPreExecution.setIsExecuting(preExecution.getIsExecuting());
        taskPreExecution.setCtxId(preExecution.getCtxId());
        taskPreExecution.setProcessId(preExecution.getProcessId());
        // Unlike the execution context, the pre-execution's process task type is copied across
        // with no enum conversion.
        taskPreExecution.setProcessTaskType(preExecution.getProcessTaskType());
        taskPreExecution.setGmtCreate(preExecution.getGmtCreate());
        taskPreExecution.setPostTaskIds(stringToIds(preExecution.getPostTaskIds()));
        taskPreExecution.setParams(stringToParam(preExecution.getParams()));

        return taskPreExecution;
    }

    @Override
    public TaskPreExecutionDO preExecutionToDO(TaskPreExecution preExecution) {
        if (preExecution == null) {
            return null;
        }

        TaskPreExecutionDO taskPreExecutionDO = new TaskPreExecutionDO();

        taskPreExecutionDO.setId(preExecution.getId());
        taskPreExecutionDO.setTaskId(preExecution.getTaskId());
        taskPreExecutionDO.setIsExecuting(preExecution.getIsExecuting());
        taskPreExecutionDO.setCtxId(preExecution.getCtxId());
        taskPreExecutionDO.setProcessId(preExecution.getProcessId());
        taskPreExecutionDO.setProcessTaskType(preExecution.getProcessTaskType());
        taskPreExecutionDO.setGmtCreate(preExecution.getGmtCreate());
        // These encoders pair with the decoders in preExecutionToModel; if the stored format
        // changes, both methods must change together.
        taskPreExecutionDO.setPostTaskIds(idsToString(preExecution.getPostTaskIds()));
        taskPreExecutionDO.setParams(paramToString(preExecution.getParams()));

        return taskPreExecutionDO;
    }
}
