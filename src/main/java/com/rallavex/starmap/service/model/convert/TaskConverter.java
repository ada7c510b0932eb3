/*
 * Declares MapStruct mappings between the core Task, TaskProcess and TaskRelation models and their
 * persistence records. Map fields are converted through MapStringConverter. The strategy fields
 * are converted through the four default methods here, which write StrategyConfig and
 * ProcessStrategy as JSON text via JsonUtils and read them back.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskProcessDO;
import com.rallavex.starmap.service.po.TaskRelationDO;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = MapStringConverter.class)
public interface TaskConverter {
    /**
     * Mappers.getMapper loads the class named TaskConverterImpl in this package under MapStruct's
     * naming rule, so that class must keep this name and a no-arg constructor.
     */
    TaskConverter INSTANCE = Mappers.getMapper(TaskConverter.class);

    TaskProcessDO taskProcessToDO(TaskProcess taskProcess);

    TaskProcess taskProcessToModel(TaskProcessDO taskProcess);

    TaskDO taskToDO(Task task);

    TaskRelationDO taskRelationToDO(TaskRelation taskRelation);

    List<TaskRelationDO> taskRelationToDOList(List<TaskRelation> taskRelations);

    TaskRelation relationToModel(TaskRelationDO relation);

    Task taskToModel(TaskDO taskDO);

    /**
     * Task holds a StrategyConfig and TaskProcess a ProcessStrategy, so each needs its own pair of
     * methods that reads the JSON into its own class.
     */
    default StrategyConfig stringToStrategy(String strategyString) {
        return JsonUtils.toObject(strategyString, StrategyConfig.class);
    }

    default String strategyToString(StrategyConfig strategyConfig) {
        return JsonUtils.toString(strategyConfig);
    }

    default ProcessStrategy stringToProcessStrategy(String strategyString) {
        return JsonUtils.toObject(strategyString, ProcessStrategy.class);
    }

    default String processStrategyToString(ProcessStrategy strategyConfig) {
        return JsonUtils.toString(strategyConfig);
    }

}
