/*
 * Maps tasks between the facade DTOs and the scheduler and core models, with INSTANCE as the entry
 * point. MapStruct fills in the abstract methods by matching property names, and can call the
 * default methods here for properties whose types differ, such as plugin config maps, JSON objects
 * and strategy configs.
 */
package com.rallavex.tse.biz.shared.convert;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TriggerPostStrategyEnum;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.service.facade.dto.ProcessDTO;
import com.rallavex.tse.common.service.facade.dto.StrategyConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskBriefDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskGuidRelationDTO;
import com.rallavex.tse.common.service.facade.dto.TaskProcessInstanceDTO;
import com.rallavex.tse.core.model.TaskGuidRelation;
import com.rallavex.tse.core.model.TaskModel;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * 任务共享转换器
 */
@Mapper
public interface TaskSharedConverter {

    TaskSharedConverter INSTANCE = Mappers.getMapper(TaskSharedConverter.class);

    TaskModel convertToModel(TaskDTO task);
    /**
     * Same source as convertToModel but targets the scheduler's Task model.
     */
    Task convertToTask(TaskDTO task);

    TaskDTO convertDTO(TaskModel task);

    TaskProcessInstanceDTO processInstance2DTO(TaskProcessInstance processInstance);

    TaskBriefDTO convertToBriefDTO(Task task);

    /**
     * Round-trips through a JSON string so fastjson matches the map's keys to PluginConfigDTO
     * properties by name.
     */
    default PluginConfigDTO mapToPluginConfig(Map<String, Object> pluginConfig) {
        // 利用fastjson将map转换为pluginConfigDTO
        return JSONObject.parseObject(JSONObject.toJSONString(pluginConfig), PluginConfigDTO.class);
    }

    default Map<String, Object> pluginConfigToMap(PluginConfigDTO pluginConfig) {
        // fastjson turns the bean into a JSONObject, which implements Map<String, Object>, so it
        // can be returned as the map.
        return (JSONObject) JSONObject.toJSON(pluginConfig);
    }

    default JSONObject mapToJson(Map<String, Object> map) {
        return (JSONObject) JSONObject.toJSON(map);
    }

    default Map<String, Object> jsonToMap(JSONObject json) {
        if (Objects.isNull(json)) {
            return null;
        }
        // A JSONObject already is a Map, so the same object is returned without copying.
        return json;
    }

    /**
     * Copies the four scalar settings and converts the post-trigger strategy list, whose element
     * enum differs between StrategyConfigDTO and StrategyConfig.
     */
    default StrategyConfig convertStrategyModel(StrategyConfigDTO strategyConfigDTO) {
        // A null config maps to null, not an empty StrategyConfig.
        if (Objects.isNull(strategyConfigDTO)) {
            return null;
        }
        StrategyConfig strategyConfig = new StrategyConfig();
        strategyConfig.setScheduleExeMute(strategyConfigDTO.getScheduleExeMute());
        strategyConfig.setRetryTimes(strategyConfigDTO.getRetryTimes());
        strategyConfig.setRetryDelaySecond(strategyConfigDTO.getRetryDelaySecond());
        strategyConfig.setStopThresholdSecond(strategyConfigDTO.getStopThresholdSecond());
        if (Objects.nonNull(strategyConfigDTO.getTriggerPostStrategy())) {
            // Each constant is matched by name, so the model enum needs a constant for every DTO
            // name or valueOf throws IllegalArgumentException. A null list leaves the target list
            // unset.
            strategyConfig.setTriggerPostStrategy(strategyConfigDTO.getTriggerPostStrategy().stream().map(tps -> TriggerPostStrategyEnum.valueOf(tps.name()))
                    .collect(Collectors.toList()));
        }
        return strategyConfig;
    }

    default StrategyConfigDTO convertStrategyDTO(StrategyConfig strategyConfig) {
        if (Objects.isNull(strategyConfig)) {
            return null;
        }
        StrategyConfigDTO strategyConfigDTO = new StrategyConfigDTO();
        strategyConfigDTO.setScheduleExeMute(strategyConfig.getScheduleExeMute());
        strategyConfigDTO.setRetryTimes(strategyConfig.getRetryTimes());
        strategyConfigDTO.setRetryDelaySecond(strategyConfig.getRetryDelaySecond());
        strategyConfigDTO.setStopThresholdSecond(strategyConfig.getStopThresholdSecond());
        if (Objects.nonNull(strategyConfig.getTriggerPostStrategy())) {
            // Reverse name match: every model constant must exist in
            // StrategyConfigDTO.TriggerPostStrategyEnum.
            strategyConfigDTO.setTriggerPostStrategy(strategyConfig.getTriggerPostStrategy().stream().map(tps -> StrategyConfigDTO.TriggerPostStrategyEnum.valueOf(tps.name()))
                    .collect(Collectors.toList()));
        }
        return strategyConfigDTO;

    }

    /**
     * ProcessDTO to the scheduler's TaskProcess, matched by property name.
     */
    TaskProcess convertToProcess(ProcessDTO processDTO);

    TaskGuidRelation convertTaskRelation(TaskGuidRelationDTO taskGuidRelationDTO);

}
