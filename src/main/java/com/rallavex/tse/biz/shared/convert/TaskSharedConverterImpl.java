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

        TaskModel taskModel_ = new TaskModel();

        taskModel_.setId( taskDTO.getId() );
        taskModel_.setProcessId( taskDTO.getProcessId() );
        taskModel_.setGuid( taskDTO.getGuid() );
        taskModel_.setTenantId( taskDTO.getTenantId() );
        taskModel_.setWorkspaceId( taskDTO.getWorkspaceId() );
        taskModel_.setType( taskDTO.getType() );
        taskModel_.setCreateOperator( taskDTO.getCreateOperator() );
        taskModel_.setUpdateOperator( taskDTO.getUpdateOperator() );
        taskModel_.setGmtCreate( taskDTO.getGmtCreate() );
        taskModel_.setGmtUpdate( taskDTO.getGmtUpdate() );
        // Data and plugin config go through jsonToMap and pluginConfigToMap here. convertDTO
        // applies mapTOJson and mapToPluginConfig to go the other way.
        taskModel_.setData( jsonToMap( taskDTO.getData() ) );
        taskModel_.setStrategyConfig( convertStrategyModel( taskDTO.getStrategyConfig() ) );
        taskModel_.setPluginConfig( pluginConfigToMap( taskDTO.getPluginConfig() ) );
        taskModel_.setScheduleType( taskDTO.getScheduleType() );
        taskModel_.setScheduleConfig( scheduleConfigDTOToScheduleConfig( taskDTO.getScheduleConfig() ) );

        return taskModel_;
    }

    @Override
    public Task convertToTask(TaskDTO taskDTO) {
        if ( taskDTO == null ) {
            return null;
        }

        Task task_ = new Task();

        task_.setId( taskDTO.getId() );
        task_.setProcessId( taskDTO.getProcessId() );
        task_.setGuid( taskDTO.getGuid() );
        task_.setTenantId( taskDTO.getTenantId() );
        task_.setWorkspaceId( taskDTO.getWorkspaceId() );
        task_.setType( taskDTO.getType());
        task_.setCreateOperator( taskDTO.getCreateOperator() );
        task_.setUpdateOperator( taskDTO.getUpdateOperator() );
        task_.setGmtCreate( taskDTO.getGmtCreate() );
        task_.setGmtUpdate( taskDTO.getGmtUpdate() );
        task_.setData( jsonToMap( taskDTO.getData() ) );
        task_.setStrategyConfig( convertStrategyModel( taskDTO.getStrategyConfig() ) );
        task_.setPluginConfig( pluginConfigToMap( taskDTO.getPluginConfig() ) );

        return task_;
    }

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
        taskDTO.setData( mapTOJson( taskModel.getData() ) );

        return taskDTO;
    }

    @Override
    public TaskProcessInstanceDTO processInstance2DTO(TaskProcessInstance processInstance) {
        if ( processInstance == null ) {
            return null;
        }

        TaskProcessInstanceDTO taskProcessInstanceDTO_ = new TaskProcessInstanceDTO();

        taskProcessInstanceDTO_.setId( processInstance.getId() );
        taskProcessInstanceDTO_.setTenantId( processInstance.getTenantId() );
        taskProcessInstanceDTO_.setRemark( processInstance.getRemark() );
        taskProcessInstanceDTO_.setStartTaskId( processInstance.getStartTaskId() );
        taskProcessInstanceDTO_.setTriggerType( processInstance.getTriggerType() );
        taskProcessInstanceDTO_.setCommandType( processInstance.getCommandType() );
        taskProcessInstanceDTO_.setStatus( processInstance.getStatus() );
        taskProcessInstanceDTO_.setCreateOperator( processInstance.getCreateOperator() );
        taskProcessInstanceDTO_.setUpdateOperator( processInstance.getUpdateOperator() );
        taskProcessInstanceDTO_.setGmtCreate( processInstance.getGmtCreate() );
        taskProcessInstanceDTO_.setGmtUpdate( processInstance.getGmtUpdate() );
        // Param and result both go through mapTOJson before being set on the DTO.
        taskProcessInstanceDTO_.setParam( mapTOJson( processInstance.getParam() ) );
        taskProcessInstanceDTO_.setResult( mapTOJson( processInstance.getResult() ) );

        return taskProcessInstanceDTO_;
    }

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
        taskBriefDTO.setData( mapTOJson( model.getData() ) );

        return taskBriefDTO;
    }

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
        taskProcess.setData( mapTOJson( process.getData() ) );
        // The nested strategy is rebuilt as a new core object, and its string names are turned
        // into enum constants on the way.
        taskProcess.setStrategyConfig( processStrategyToProcessStrategy( process.getStrategyConfig() ) );
        taskProcess.setPluginConfig( mapTOJson( process.getPluginConfig() ) );
        taskProcess.setCreateOperator( process.getCreateOperator() );
        taskProcess.setUpdateOperator( process.getUpdateOperator() );
        taskProcess.setDeleteOperator( process.getDeleteOperator() );
        taskProcess.setGmtCreate( process.getGmtCreate() );
        taskProcess.setGmtUpdate( process.getGmtUpdate() );

        return taskProcess;
    }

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

    protected ScheduleConfigDTO scheduleConfigToScheduleConfigDTO(ScheduleConfig scheduleConfig) {
        if ( scheduleConfig == null ) {
            return null;
        }

        ScheduleConfigDTO scheduleConfigDTO = new ScheduleConfigDTO();

        scheduleConfigDTO.setId( scheduleConfig.getId() );
        scheduleConfigDTO.setSwitchFlag( scheduleConfig.getSwitchFlag() );

        return scheduleConfigDTO;
    }

    protected ProcessStrategy processStrategyToProcessStrategy(ProcessDTO.ProcessStrategy processStrategy) {
        if ( processStrategy == null ) {
            return null;
        }

        ProcessStrategy processStrategy1 = new ProcessStrategy();

        // A null name is skipped because Enum.valueOf would throw NullPointerException on it. The
        // field then keeps whatever a new ProcessStrategy starts with.
        if ( processStrategy.getStrategyOnTaskFailed() != null ) {
            // Enum.valueOf matches the constant name exactly, case included, and throws
            // IllegalArgumentException for any other string, so one unknown strategy name makes
            // the whole conversion fail.
            processStrategy1.setStrategyOnTaskFailed( Enum.valueOf( ProcessStrategy.FailedStrategy.class, processStrategy.getStrategyOnTaskFailed() ) );
        }
        if ( processStrategy.getStrategyOnTaskStopped() != null ) {
            processStrategy1.setStrategyOnTaskStopped( Enum.valueOf( ProcessStrategy.StoppedStrategy.class, processStrategy.getStrategyOnTaskStopped() ) );
        }
        // enableParallel is copied unchanged, with no check.
        processStrategy1.setEnableParallel( processStrategy.getEnableParallel() );

        return processStrategy1;
    }
}
