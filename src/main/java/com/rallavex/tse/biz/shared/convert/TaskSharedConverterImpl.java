/*
 * Converts task data between the facade DTOs used at the service boundary and the core task and
 * process models, with one public method per source type and direction. Each method builds a new
 * target object, copies plain fields by getter and setter, and hands nested values to helpers.
 * Data and plugin config go through the map and JSON helpers, and strategy config goes through the
 * strategy converters. Schedule config and the process strategy go through the protected methods
 * at the end. The class keeps no fields, so its methods share no state and can be called in any
 * order.
 */
package com.rallavex.tse.biz.shared.convert;

import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.common.service.facade.dto.ProcessDTO;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskBriefDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskGuidRelationDTO;
import com.rallavex.tse.common.service.facade.dto.TaskProcessInstanceDTO;
import com.rallavex.tse.core.model.TaskGuidRelation;
import com.rallavex.tse.core.model.TaskModel;

/**
 * Maps between the facade DTOs and the core task models. Every public method returns null for a
 * null argument instead of throwing, so callers must handle a null result.
 */
public class TaskSharedConverterImpl implements TaskSharedConverter {

    @Override
    public TaskModel convertToModel(TaskDTO taskDTO) {
        if ( taskDTO == null ) {
            return null;
        }

        TaskModel taskModel = new TaskModel();

        // Identity, tenancy, type, operator and timestamp values are copied straight across, with
        // no check or default for nulls.
        taskModel.setId( taskDTO.getId() );
        taskModel.setProcessId( taskDTO.getProcessId() );
        taskModel.setGuid( taskDTO.getGuid() );
        taskModel.setTenantId( taskDTO.getTenantId() );
        taskModel.setWorkspaceId( taskDTO.getWorkspaceId() );
        taskModel.setType( taskDTO.getType() );
        taskModel.setCreateOperator( taskDTO.getCreateOperator() );
        taskModel.setUpdateOperator( taskDTO.getUpdateOperator() );
        taskModel.setGmtCreate( taskDTO.getGmtCreate() );
        taskModel.setGmtUpdate( taskDTO.getGmtUpdate() );
        // Data and plugin config go through jsonToMap and pluginConfigToMap here. convertDTO
        // applies mapToJson and mapToPluginConfig to go the other way.
        taskModel.setData( jsonToMap( taskDTO.getData() ) );
        // convertStrategyModel builds the core strategy here, while convertDTO calls
        // convertStrategyDTO, so these two strategy helpers form the pair that a round trip
        // depends on.
        taskModel.setStrategyConfig( convertStrategyModel( taskDTO.getStrategyConfig() ) );
        taskModel.setPluginConfig( pluginConfigToMap( taskDTO.getPluginConfig() ) );
        // Schedule type and schedule config are set here but not in convertToTask, so only the
        // TaskModel path keeps a DTO's schedule settings.
        taskModel.setScheduleType( taskDTO.getScheduleType() );
        // A null schedule config on the DTO leaves the model's schedule config null, since the
        // protected helper returns null for null.
        taskModel.setScheduleConfig( scheduleConfigDTOToScheduleConfig( taskDTO.getScheduleConfig() ) );

        return taskModel;
    }

    /**
     * Follows convertToModel field for field but sets no schedule type or schedule config, so any
     * schedule settings on the DTO are dropped on this path.
     */
    @Override
    public Task convertToTask(TaskDTO taskDTO) {
        if ( taskDTO == null ) {
            return null;
        }

        Task task = new Task();

        task.setId( taskDTO.getId() );
        task.setProcessId( taskDTO.getProcessId() );
        task.setGuid( taskDTO.getGuid() );
        task.setTenantId( taskDTO.getTenantId() );
        task.setWorkspaceId( taskDTO.getWorkspaceId() );
        task.setType( taskDTO.getType());
        task.setCreateOperator( taskDTO.getCreateOperator() );
        task.setUpdateOperator( taskDTO.getUpdateOperator() );
        task.setGmtCreate( taskDTO.getGmtCreate() );
        task.setGmtUpdate( taskDTO.getGmtUpdate() );
        // Data, strategy and plugin config go through the same helpers as in convertToModel, so
        // both targets receive equally converted values.
        task.setData( jsonToMap( taskDTO.getData() ) );
        task.setStrategyConfig( convertStrategyModel( taskDTO.getStrategyConfig() ) );
        task.setPluginConfig( pluginConfigToMap( taskDTO.getPluginConfig() ) );

        return task;
    }

    /**
     * Reverses convertToModel over the same set of fields, so a model's plain values survive a
     * trip to DTO and back; the nested values survive only as far as each helper pair undoes the
     * other.
     */
    @Override
    public TaskDTO convertDTO(TaskModel taskModel) {
        if ( taskModel == null ) {
            return null;
        }

        TaskDTO taskDTO = new TaskDTO();

        taskDTO.setId( taskModel.getId() );
        taskDTO.setProcessId( taskModel.getProcessId() );
        taskDTO.setGuid( taskModel.getGuid() );
        taskDTO.setTenantId( taskModel.getTenantId() );
        taskDTO.setWorkspaceId( taskModel.getWorkspaceId() );

        taskDTO.setStrategyConfig( convertStrategyDTO( taskModel.getStrategyConfig() ) );
        taskDTO.setScheduleType( taskModel.getScheduleType() );
        // Schedule config becomes a new DTO rather than the model's own object.
        taskDTO.setScheduleConfig( scheduleConfigToScheduleConfigDTO( taskModel.getScheduleConfig() ) );
        taskDTO.setPluginConfig( mapToPluginConfig( taskModel.getPluginConfig() ) );
        taskDTO.setCreateOperator( taskModel.getCreateOperator() );
        taskDTO.setUpdateOperator( taskModel.getUpdateOperator() );
        taskDTO.setGmtCreate( taskModel.getGmtCreate() );
        taskDTO.setGmtUpdate( taskModel.getGmtUpdate() );
        taskDTO.setType( taskModel.getType() );
        taskDTO.setData( mapToJson( taskModel.getData() ) );

        return taskDTO;
    }

    /**
     * Maps one way only, from a core process instance to its DTO; apart from param and result,
     * every field is copied without conversion.
     */
    @Override
    public TaskProcessInstanceDTO processInstance2DTO(TaskProcessInstance processInstance) {
        if ( processInstance == null ) {
            return null;
        }

        TaskProcessInstanceDTO taskProcessInstanceDTO = new TaskProcessInstanceDTO();

        taskProcessInstanceDTO.setId( processInstance.getId() );
        taskProcessInstanceDTO.setTenantId( processInstance.getTenantId() );
        taskProcessInstanceDTO.setRemark( processInstance.getRemark() );
        taskProcessInstanceDTO.setStartTaskId( processInstance.getStartTaskId() );
        taskProcessInstanceDTO.setTriggerType( processInstance.getTriggerType() );
        taskProcessInstanceDTO.setCommandType( processInstance.getCommandType() );
        taskProcessInstanceDTO.setStatus( processInstance.getStatus() );
        taskProcessInstanceDTO.setCreateOperator( processInstance.getCreateOperator() );
        taskProcessInstanceDTO.setUpdateOperator( processInstance.getUpdateOperator() );
        taskProcessInstanceDTO.setGmtCreate( processInstance.getGmtCreate() );
        taskProcessInstanceDTO.setGmtUpdate( processInstance.getGmtUpdate() );
        // Param and result both go through mapToJson before being set on the DTO.
        taskProcessInstanceDTO.setParam( mapToJson( processInstance.getParam() ) );
        taskProcessInstanceDTO.setResult( mapToJson( processInstance.getResult() ) );

        return taskProcessInstanceDTO;
    }

    /**
     * Builds a reduced view from a Task, not a TaskModel: none of the Task's process id,
     * operators, timestamps or configs is copied.
     */
    @Override
    public TaskBriefDTO convertToBriefDTO(Task model) {
        if ( model == null ) {
            return null;
        }

        TaskBriefDTO taskBriefDTO = new TaskBriefDTO();

        taskBriefDTO.setId( model.getId() );
        taskBriefDTO.setGuid( model.getGuid() );
        taskBriefDTO.setTenantId( model.getTenantId() );
        taskBriefDTO.setWorkspaceId( model.getWorkspaceId() );
        taskBriefDTO.setType( model.getType() );
        taskBriefDTO.setData( mapToJson( model.getData() ) );

        return taskBriefDTO;
    }

    /**
     * Unlike the task methods, which run DTO data through jsonToMap, this path runs the DTO's data
     * and plugin config through mapToJson on the way into the core TaskProcess.
     */
    @Override
    public TaskProcess convertToProcess(ProcessDTO process) {
        if ( process == null ) {
            return null;
        }

        TaskProcess taskProcess = new TaskProcess();

        taskProcess.setId( process.getId() );
        taskProcess.setTenantId( process.getTenantId() );
        taskProcess.setWorkspaceId( process.getWorkspaceId() );
        taskProcess.setName( process.getName() );
        taskProcess.setStatus( process.getStatus() );
        taskProcess.setData( mapToJson( process.getData() ) );
        // The nested strategy is rebuilt as a new core object, and its string names are turned
        // into enum constants on the way.
        taskProcess.setStrategyConfig( processStrategyToProcessStrategy( process.getStrategyConfig() ) );
        // Plugin config uses mapToJson, the same helper as data, rather than the plugin-config
        // helpers that the task methods use.
        taskProcess.setPluginConfig( mapToJson( process.getPluginConfig() ) );
        taskProcess.setCreateOperator( process.getCreateOperator() );
        taskProcess.setUpdateOperator( process.getUpdateOperator() );
        // The delete operator is carried over here, a field that none of the task mappings touch.
        taskProcess.setDeleteOperator( process.getDeleteOperator() );
        taskProcess.setGmtCreate( process.getGmtCreate() );
        taskProcess.setGmtUpdate( process.getGmtUpdate() );

        return taskProcess;
    }

    /**
     * Only the predecessor and successor guids are copied into the new relation.
     */
    @Override
    public TaskGuidRelation convertTaskRelation(TaskGuidRelationDTO taskGuidRelationDTO) {
        if ( taskGuidRelationDTO == null ) {
            return null;
        }

        TaskGuidRelation taskGuidRelation = new TaskGuidRelation();

        taskGuidRelation.setPreGuid( taskGuidRelationDTO.getPreGuid() );
        taskGuidRelation.setPostGuid( taskGuidRelationDTO.getPostGuid() );

        return taskGuidRelation;
    }

    /**
     * Only id and switch flag are copied. The reverse mapping below copies the same two fields, so
     * a round trip preserves exactly these and nothing else.
     */
    protected ScheduleConfig scheduleConfigDTOToScheduleConfig(ScheduleConfigDTO scheduleConfigDTO) {
        if ( scheduleConfigDTO == null ) {
            return null;
        }

        ScheduleConfig scheduleConfig = new ScheduleConfig();

        scheduleConfig.setId( scheduleConfigDTO.getId() );
        scheduleConfig.setSwitchFlag( scheduleConfigDTO.getSwitchFlag() );

        return scheduleConfig;
    }

    /**
     * Inverse of scheduleConfigDTOToScheduleConfig: a fresh DTO carrying the same id and switch
     * flag, with null mapped to null.
     */
    protected ScheduleConfigDTO scheduleConfigToScheduleConfigDTO(ScheduleConfig scheduleConfig) {
        if ( scheduleConfig == null ) {
            return null;
        }

        ScheduleConfigDTO scheduleConfigDTO = new ScheduleConfigDTO();

        scheduleConfigDTO.setId( scheduleConfig.getId() );
        scheduleConfigDTO.setSwitchFlag( scheduleConfig.getSwitchFlag() );

        return scheduleConfigDTO;
    }

    /**
     * A null nested strategy yields null, leaving the converted process with no strategy config;
     * otherwise a new ProcessStrategy is filled field by field.
     */
    protected ProcessStrategy processStrategyToProcessStrategy(ProcessDTO.ProcessStrategy processStrategy) {
        if ( processStrategy == null ) {
            return null;
        }

        ProcessStrategy strategy = new ProcessStrategy();

        // A null name is skipped because Enum.valueOf would throw NullPointerException on it. The
        // field then keeps whatever a new ProcessStrategy starts with.
        if ( processStrategy.getStrategyOnTaskFailed() != null ) {
            // Enum.valueOf matches the constant name exactly, case included, and throws
            // IllegalArgumentException for any other string, so one unknown strategy name makes
            // the whole conversion fail.
            strategy.setStrategyOnTaskFailed( Enum.valueOf( ProcessStrategy.FailedStrategy.class, processStrategy.getStrategyOnTaskFailed() ) );
        }
        // The stopped policy follows the same rules as the failed one: skipped when null,
        // otherwise resolved by exact constant name against StoppedStrategy.
        if ( processStrategy.getStrategyOnTaskStopped() != null ) {
            strategy.setStrategyOnTaskStopped( Enum.valueOf( ProcessStrategy.StoppedStrategy.class, processStrategy.getStrategyOnTaskStopped() ) );
        }
        // enableParallel is copied unchanged, with no check.
        strategy.setEnableParallel( processStrategy.getEnableParallel() );

        // If both policy names are null, the result has only enableParallel set from the DTO.
        return strategy;
    }
}
