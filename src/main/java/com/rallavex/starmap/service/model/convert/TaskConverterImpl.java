/*
 * Implements TaskConverter by copying fields one by one between the core models and their
 * persistence records, with one method per direction. Scalar fields are copied as they are. The
 * data and pluginConfig maps pass through the shared MapStringConverter, and the strategy fields
 * through the interface's default JSON methods. Every method returns null for a null argument, and
 * the list method calls taskRelationToDO for each element.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskProcessDO;
import com.rallavex.starmap.service.po.TaskRelationDO;

import java.util.ArrayList;
import java.util.List;

public class TaskConverterImpl implements TaskConverter {

    /**
     * MapStringConverter has no fields, so this one instance serves every call. It is built
     * directly because Mappers.getMapper creates this class through its no-arg constructor.
     */
    private final MapStringConverter mapStringConverter = new MapStringConverter();

    @Override
    public TaskProcessDO taskProcessToDO(TaskProcess taskProcess) {
        // A null source gives a null result, not an empty record, so callers must check before
        // use. Every other method here follows the same rule.
        if (taskProcess == null) {
            return null;
        }

        TaskProcessDO taskProcessDO = new TaskProcessDO();

        taskProcessDO.setId(taskProcess.getId());
        taskProcessDO.setTenantId(taskProcess.getTenantId());
        taskProcessDO.setWorkspaceId(taskProcess.getWorkspaceId());
        taskProcessDO.setName(taskProcess.getName());
        taskProcessDO.setStatus(taskProcess.getStatus());
        // The data and pluginConfig maps are stored as JSON strings. strategyConfig goes through
        // processStrategyToString because a TaskProcess holds a ProcessStrategy, not the
        // StrategyConfig that Task uses.
        taskProcessDO.setData(mapStringConverter.mapToString(taskProcess.getData()));
        taskProcessDO.setPluginConfig(mapStringConverter.mapToString(taskProcess.getPluginConfig()));
        taskProcessDO.setStrategyConfig(processStrategyToString(taskProcess.getStrategyConfig()));
        taskProcessDO.setCreateOperator(taskProcess.getCreateOperator());
        taskProcessDO.setUpdateOperator(taskProcess.getUpdateOperator());
        taskProcessDO.setDeleteOperator(taskProcess.getDeleteOperator());
        taskProcessDO.setGmtCreate(taskProcess.getGmtCreate());
        taskProcessDO.setGmtUpdate(taskProcess.getGmtUpdate());

        return taskProcessDO;
    }

    @Override
    public TaskProcess taskProcessToModel(TaskProcessDO taskProcess) {
        if (taskProcess == null) {
            return null;
        }

        TaskProcess taskProcessModel = new TaskProcess();

        taskProcessModel.setId(taskProcess.getId());
        taskProcessModel.setTenantId(taskProcess.getTenantId());
        taskProcessModel.setWorkspaceId(taskProcess.getWorkspaceId());
        taskProcessModel.setName(taskProcess.getName());
        taskProcessModel.setStatus(taskProcess.getStatus());
        // This reverses taskProcessToDO. The JSON text becomes a Map<String, Object> again for
        // data and pluginConfig, and a ProcessStrategy for strategyConfig, so map values come back
        // typed only as Object.
        taskProcessModel.setData(mapStringConverter.stringToMap(taskProcess.getData()));
        taskProcessModel.setStrategyConfig(stringToProcessStrategy(taskProcess.getStrategyConfig()));
        taskProcessModel.setPluginConfig(mapStringConverter.stringToMap(taskProcess.getPluginConfig()));
        taskProcessModel.setCreateOperator(taskProcess.getCreateOperator());
        taskProcessModel.setUpdateOperator(taskProcess.getUpdateOperator());
        taskProcessModel.setDeleteOperator(taskProcess.getDeleteOperator());
        taskProcessModel.setGmtCreate(taskProcess.getGmtCreate());
        taskProcessModel.setGmtUpdate(taskProcess.getGmtUpdate());

        return taskProcessModel;
    }

    @Override
    public TaskDO taskToDO(Task task) {
        if (task == null) {
            return null;
        }

        TaskDO taskDO = new TaskDO();

        taskDO.setId(task.getId());
        taskDO.setProcessId(task.getProcessId());
        taskDO.setGuid(task.getGuid());
        taskDO.setTenantId(task.getTenantId());
        taskDO.setWorkspaceId(task.getWorkspaceId());
        taskDO.setType(task.getType());
        taskDO.setPluginConfig(mapStringConverter.mapToString(task.getPluginConfig()));
        // Task uses strategyToString for StrategyConfig, while taskProcessToDO uses the
        // ProcessStrategy variant.
        taskDO.setStrategyConfig(strategyToString(task.getStrategyConfig()));
        taskDO.setCreateOperator(task.getCreateOperator());
        taskDO.setUpdateOperator(task.getUpdateOperator());
        taskDO.setGmtCreate(task.getGmtCreate());
        taskDO.setGmtUpdate(task.getGmtUpdate());
        taskDO.setData(mapStringConverter.mapToString(task.getData()));

        return taskDO;
    }

    @Override
    public TaskRelationDO taskRelationToDO(TaskRelation taskRelation) {
        if (taskRelation == null) {
            return null;
        }

        TaskRelationDO taskRelationDO = new TaskRelationDO();

        // Relations carry only scalar fields, so every value is copied directly with no JSON step.
        taskRelationDO.setId(taskRelation.getId());
        taskRelationDO.setPreId(taskRelation.getPreId());
        taskRelationDO.setPostId(taskRelation.getPostId());
        taskRelationDO.setType(taskRelation.getType());
        taskRelationDO.setCreateOperator(taskRelation.getCreateOperator());
        taskRelationDO.setUpdateOperator(taskRelation.getUpdateOperator());
        taskRelationDO.setGmtCreate(taskRelation.getGmtCreate());
        taskRelationDO.setGmtUpdate(taskRelation.getGmtUpdate());

        return taskRelationDO;
    }

    @Override
    public List<TaskRelationDO> taskRelationToDOList(List<TaskRelation> taskRelations) {
        // A null list yields null, not an empty list.
        if (taskRelations == null) {
            return null;
        }

        // The list is presized to the input and keeps its order. A null element maps to a null
        // entry, so [r1, null] gives [do1, null].
        List<TaskRelationDO> list = new ArrayList<>(taskRelations.size());
        for (TaskRelation taskRelation : taskRelations) {
            list.add(taskRelationToDO(taskRelation));
        }

        return list;
    }

    @Override
    public TaskRelation relationToModel(TaskRelationDO relation) {
        if (relation == null) {
            return null;
        }

        TaskRelation taskRelation = new TaskRelation();

        taskRelation.setId(relation.getId());
        taskRelation.setPreId(relation.getPreId());
        taskRelation.setPostId(relation.getPostId());
        taskRelation.setType(relation.getType());
        taskRelation.setCreateOperator(relation.getCreateOperator());
        taskRelation.setUpdateOperator(relation.getUpdateOperator());
        taskRelation.setGmtCreate(relation.getGmtCreate());
        taskRelation.setGmtUpdate(relation.getGmtUpdate());

        return taskRelation;
    }

    @Override
    public Task taskToModel(TaskDO taskDO) {
        if (taskDO == null) {
            return null;
        }

        Task task = new Task();

        task.setId(taskDO.getId());
        task.setProcessId(taskDO.getProcessId());
        task.setGuid(taskDO.getGuid());
        task.setTenantId(taskDO.getTenantId());
        task.setWorkspaceId(taskDO.getWorkspaceId());
        task.setType(taskDO.getType());
        task.setCreateOperator(taskDO.getCreateOperator());
        task.setUpdateOperator(taskDO.getUpdateOperator());
        task.setGmtCreate(taskDO.getGmtCreate());
        task.setGmtUpdate(taskDO.getGmtUpdate());
        // data, strategyConfig and pluginConfig are decoded from JSON and the rest are direct
        // copies, mirroring taskToDO.
        task.setData(mapStringConverter.stringToMap(taskDO.getData()));
        task.setStrategyConfig(stringToStrategy(taskDO.getStrategyConfig()));
        task.setPluginConfig(mapStringConverter.stringToMap(taskDO.getPluginConfig()));

        return task;
    }
}
