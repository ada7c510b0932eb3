/*
 * Implements RpTaskConverter field by field, and is what RpTaskConverter.INSTANCE returns. Each
 * method returns null for null input, otherwise a new target with the same id, process, guid,
 * tenant, workspace, strategy, schedule, plugin, operator and timestamp values. The data field
 * goes through the interface's default methods: towards TaskDTO it becomes a JSONObject, away from
 * TaskDTO it is parsed into the RP data type, with an empty object used when the JSON is null.
 */
package com.rallavex.tse.biz.shared.convert;

import com.rallavex.tse.common.service.facade.dto.ResultRpTaskDTO;
import com.rallavex.tse.common.service.facade.dto.RpTaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;

import java.util.ArrayList;
import java.util.List;

public class RpTaskConverterImpl implements RpTaskConverter {
    /**
     * Chosen over the ResultRpTaskDTO overload by the static type of the argument; both build the
     * same kind of TaskDTO.
     */
    @Override
    public TaskDTO convertToTask(RpTaskDTO rpTaskDTO) {
        if ( rpTaskDTO == null ) {
            return null;
        }

        // Built only after the null check, so a null source never produces a half-filled task.
        TaskDTO taskDTO = new TaskDTO();

        taskDTO.setId( rpTaskDTO.getId() );
        taskDTO.setProcessId( rpTaskDTO.getProcessId() );
        taskDTO.setGuid( rpTaskDTO.getGuid() );
        taskDTO.setTenantId( rpTaskDTO.getTenantId() );
        taskDTO.setWorkspaceId( rpTaskDTO.getWorkspaceId() );
        taskDTO.setStrategyConfig( rpTaskDTO.getStrategyConfig() );
        taskDTO.setScheduleType( rpTaskDTO.getScheduleType() );
        taskDTO.setScheduleConfig( rpTaskDTO.getScheduleConfig() );
        taskDTO.setPluginConfig( rpTaskDTO.getPluginConfig() );
        List<TaskRelationDTO> list = rpTaskDTO.getPreTaskRelations();
        // A null relation list leaves the target's list unset; otherwise a new ArrayList with the
        // same elements is set, so adding or removing relations on one task object does not change
        // the other's list.
        if ( list != null ) {
            taskDTO.setPreTaskRelations( new ArrayList<TaskRelationDTO>( list ) );
        }
        taskDTO.setCreateOperator( rpTaskDTO.getCreateOperator() );
        taskDTO.setUpdateOperator( rpTaskDTO.getUpdateOperator() );
        taskDTO.setGmtCreate( rpTaskDTO.getGmtCreate() );
        taskDTO.setGmtUpdate( rpTaskDTO.getGmtUpdate() );
        // convertData serialises the RpDataDTO bean into a JSONObject, the type TaskDTO keeps its
        // data in.
        taskDTO.setData(convertData(rpTaskDTO.getData()));

        return taskDTO;
    }

    @Override
    public RpTaskDTO convertToRpTask(TaskDTO taskDTO) {
        if ( taskDTO == null ) {
            return null;
        }

        RpTaskDTO rpTaskDTO = new RpTaskDTO();

        // convertRpData turns TaskDTO's JSONObject back into RpDataDTO; when the task has no data,
        // an empty RpDataDTO is set instead of null.
        rpTaskDTO.setData( convertRpData( taskDTO.getData() ) );
        rpTaskDTO.setId( taskDTO.getId() );
        rpTaskDTO.setProcessId( taskDTO.getProcessId() );
        rpTaskDTO.setGuid( taskDTO.getGuid() );
        rpTaskDTO.setTenantId( taskDTO.getTenantId() );
        rpTaskDTO.setWorkspaceId( taskDTO.getWorkspaceId() );
        rpTaskDTO.setStrategyConfig( taskDTO.getStrategyConfig() );
        rpTaskDTO.setScheduleType( taskDTO.getScheduleType() );
        rpTaskDTO.setScheduleConfig( taskDTO.getScheduleConfig() );
        rpTaskDTO.setPluginConfig( taskDTO.getPluginConfig() );
        List<TaskRelationDTO> list = taskDTO.getPreTaskRelations();
        if ( list != null ) {
            rpTaskDTO.setPreTaskRelations( new ArrayList<TaskRelationDTO>( list ) );
        }
        rpTaskDTO.setCreateOperator( taskDTO.getCreateOperator() );
        rpTaskDTO.setUpdateOperator( taskDTO.getUpdateOperator() );
        rpTaskDTO.setGmtCreate( taskDTO.getGmtCreate() );
        rpTaskDTO.setGmtUpdate( taskDTO.getGmtUpdate() );

        return rpTaskDTO;
    }

    /**
     * Same copy as the RpTaskDTO overload, reading from the result-side DTO.
     */
    @Override
    public TaskDTO convertToTask(ResultRpTaskDTO rpTaskDTO) {
        if ( rpTaskDTO == null ) {
            return null;
        }

        TaskDTO taskDTO = new TaskDTO();

        taskDTO.setId( rpTaskDTO.getId() );
        taskDTO.setProcessId( rpTaskDTO.getProcessId() );
        taskDTO.setGuid( rpTaskDTO.getGuid() );
        taskDTO.setTenantId( rpTaskDTO.getTenantId() );
        taskDTO.setWorkspaceId( rpTaskDTO.getWorkspaceId() );
        taskDTO.setStrategyConfig( rpTaskDTO.getStrategyConfig() );
        taskDTO.setScheduleType( rpTaskDTO.getScheduleType() );
        taskDTO.setScheduleConfig( rpTaskDTO.getScheduleConfig() );
        taskDTO.setPluginConfig( rpTaskDTO.getPluginConfig() );
        List<TaskRelationDTO> list = rpTaskDTO.getPreTaskRelations();
        if ( list != null ) {
            taskDTO.setPreTaskRelations( new ArrayList<TaskRelationDTO>( list ) );
        }
        taskDTO.setCreateOperator( rpTaskDTO.getCreateOperator() );
        taskDTO.setUpdateOperator( rpTaskDTO.getUpdateOperator() );
        taskDTO.setGmtCreate( rpTaskDTO.getGmtCreate() );
        taskDTO.setGmtUpdate( rpTaskDTO.getGmtUpdate() );
        // Picks the ResultRpDataDTO overload of convertData by argument type.
        taskDTO.setData( convertData(rpTaskDTO.getData() ));

        return taskDTO;
    }

    @Override
    public ResultRpTaskDTO convertToResultRpTask(TaskDTO taskDTO) {
        // Null input gives null, not an empty ResultRpTaskDTO; only the nested data gets the
        // empty-object default.
        if ( taskDTO == null ) {
            return null;
        }

        ResultRpTaskDTO resultRpTaskDTO = new ResultRpTaskDTO();

        // An empty ResultRpDataDTO replaces null data, as in convertToRpTask.
        resultRpTaskDTO.setData( convertResultRpData(taskDTO.getData() ));
        resultRpTaskDTO.setId( taskDTO.getId() );
        resultRpTaskDTO.setProcessId( taskDTO.getProcessId() );
        resultRpTaskDTO.setGuid( taskDTO.getGuid() );
        resultRpTaskDTO.setTenantId( taskDTO.getTenantId() );
        resultRpTaskDTO.setWorkspaceId( taskDTO.getWorkspaceId() );
        resultRpTaskDTO.setStrategyConfig( taskDTO.getStrategyConfig() );
        resultRpTaskDTO.setScheduleType( taskDTO.getScheduleType() );
        resultRpTaskDTO.setScheduleConfig( taskDTO.getScheduleConfig() );
        resultRpTaskDTO.setPluginConfig( taskDTO.getPluginConfig() );
        List<TaskRelationDTO> list = taskDTO.getPreTaskRelations();
        if ( list != null ) {
            // Same list rule: null stays unset, otherwise the target gets its own ArrayList.
            resultRpTaskDTO.setPreTaskRelations( new ArrayList<TaskRelationDTO>( list ) );
        }
        resultRpTaskDTO.setCreateOperator( taskDTO.getCreateOperator() );
        resultRpTaskDTO.setUpdateOperator( taskDTO.getUpdateOperator() );
        resultRpTaskDTO.setGmtCreate( taskDTO.getGmtCreate() );
        resultRpTaskDTO.setGmtUpdate( taskDTO.getGmtUpdate() );

        return resultRpTaskDTO;
    }
}
