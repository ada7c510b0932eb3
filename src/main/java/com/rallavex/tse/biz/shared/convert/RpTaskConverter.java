/*
 * Converts tasks between the generic TaskDTO and the two RP task shapes, RpTaskDTO and
 * ResultRpTaskDTO. Most fields carry over by name; only the data field changes type, passing
 * through JSONObject by way of the default methods below, which the outgoing mappings pick by
 * @Named.
 */
package com.rallavex.tse.biz.shared.convert;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.common.service.facade.dto.ResultRpDataDTO;
import com.rallavex.tse.common.service.facade.dto.ResultRpTaskDTO;
import com.rallavex.tse.common.service.facade.dto.RpDataDTO;
import com.rallavex.tse.common.service.facade.dto.RpTaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;

import java.util.Objects;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RpTaskConverter {

    RpTaskConverter INSTANCE = Mappers.getMapper(RpTaskConverter.class);

    /** 任务信息转换：RpTaskDTO -> TaskDTO */
    TaskDTO convertToTask(RpTaskDTO rpTaskDTO);

    /** 任务信息转换：TaskDTO -> RpTaskDTO */
    @Mapping(target = "data", qualifiedByName = "convertRpData")
    RpTaskDTO convertToRpTask(TaskDTO taskDTO);

    /** 任务信息转换：ResultRpTaskDTO -> TaskDTO */
    TaskDTO convertToTask(ResultRpTaskDTO rpTaskDTO);

    /** 任务信息转换：TaskDTO -> ResultRpTaskDTO */
    @Mapping(target = "data", qualifiedByName = "convertResultRpData")
    ResultRpTaskDTO convertToResultRpTask(TaskDTO taskDTO);

    /**
     * Used when a task is read from ResultRpTaskDTO: fastjson turns the bean's properties into a
     * JSONObject.
     */
    default JSONObject convertData(ResultRpDataDTO resultRpDataDTO) {
        return (JSONObject) JSONObject.toJSON(resultRpDataDTO);
    }

    default JSONObject convertData(RpDataDTO rpDataDTO) {
        return (JSONObject) JSONObject.toJSON(rpDataDTO);
    }


    @Named("convertResultRpData")
    default ResultRpDataDTO convertResultRpData(JSONObject jsonObject) {
        // A missing JSON still gives an empty ResultRpDataDTO, so the outgoing task never carries
        // null data.
        if (Objects.isNull(jsonObject)) {
            return new ResultRpDataDTO();
        }
        return jsonObject.toJavaObject(ResultRpDataDTO.class);
    }

    @Named("convertRpData")
    default RpDataDTO convertRpData(JSONObject jsonObject) {
        // Same empty-object default as above, for the RpTaskDTO direction.
        if (Objects.isNull(jsonObject)) {
            return new RpDataDTO();
        }
        return jsonObject.toJavaObject(RpDataDTO.class);
    }

}
