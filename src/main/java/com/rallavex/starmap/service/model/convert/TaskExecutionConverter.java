/*
 * Declares MapStruct mappings between the execution context and pre-execution models and their
 * records, using MapStringConverter for Map<String, ?> fields. The default methods here handle a
 * TaskExecutionParam as JSON, a list of Long ids as comma-separated text, and a string-to-string
 * map as JSON. MapStruct picks each of them by its argument and return types.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.service.po.TaskExecutionContextDO;
import com.rallavex.starmap.service.po.TaskPreExecutionDO;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = MapStringConverter.class)
public interface TaskExecutionConverter {
    TaskExecutionConverter INSTANCE = Mappers.getMapper(TaskExecutionConverter.class);

    TaskExecutionContext executionContextToModel(TaskExecutionContextDO context);

    TaskExecutionContextDO executionContextToDO(TaskExecutionContext context);

    TaskPreExecution preExecutionToModel(TaskPreExecutionDO preExecution);

    TaskPreExecutionDO preExecutionToDO(TaskPreExecution preExecution);

    default TaskExecutionParam stringToParam(String param) {
        return JsonUtils.toObject(param, TaskExecutionParam.class);
    }

    default String paramToString(TaskExecutionParam param) {
        return JsonUtils.toString(param);
    }

    /**
     * Sorting makes the text independent of list order: [3, 1, 2] and [1, 2, 3] both give "1,2,3",
     * so equal id sets store equal strings. Duplicates are kept, so [2, 2] gives "2,2". An empty
     * list gives null rather than an empty string.
     */
    default String idsToString(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        return ids.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    default List<Long> stringToIds(String string) {
        if (StringUtils.isBlank(string)){
            return CollectionUtils.emptyList();
        }
        // Blank input gives an empty list. Otherwise each comma-separated piece goes through
        // Long.valueOf without trimming, so "1,2" gives [1, 2] but "1, 2" throws
        // NumberFormatException. The result keeps the stored order, which is sorted when the text
        // came from idsToString.
        return Arrays.stream(string.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * Unlike MapStringConverter.stringToMap, values here are read as Strings, not Objects.
     */
    default Map<String, String> stringToMapForString(String string) {
        return JsonUtils.toMap(string, new TypeReference<Map<String, String>>() {
        });
    }
}
