/*
 * Declares the MapStruct mapper for task instances. INSTANCE uses Mappers.getMapper to load the
 * implementing class, and the default methods supply the JSON and id-list conversions that the
 * implementation calls.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.service.po.TaskInstanceDO;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * TaskInstanceConverter
 */
@Mapper(uses = MapStringConverter.class)
public interface TaskInstanceConverter {

    TaskInstanceConverter INSTANCE = Mappers.getMapper(TaskInstanceConverter.class);

    TaskInstanceDO instanceToDO(TaskInstance taskInstance);

    TaskInstance instanceToModel(TaskInstanceDO instanceDO);

    /**
     * Serializes the result to JSON.
     */
    default String resultToString(TaskInstanceResult result) {
        return JsonUtils.toString(result);
    }

    /**
     * Parses the result from JSON.
     */
    default TaskInstanceResult stringToResult(String string) {
        return JsonUtils.toObject(string, TaskInstanceResult.class);
    }

    /**
     * Joins the sorted ids with commas; null when there are none.
     */
    default String idsToString(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }

        // Sorting loses the caller's order, so [3, 1, 2] becomes "1,2,3". Duplicates are kept, so
        // [2, 2] becomes "2,2".
        return ids.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Splits a comma-separated string into ids; empty list when blank.
     */
    default List<Long> stringToIds(String string) {
        if (StringUtils.isBlank(string)) {
            return CollectionUtils.emptyList();
        }

        // Each part goes to Long.valueOf untrimmed, so "1, 2" or "1,,2" throws
        // NumberFormatException. split drops trailing empty parts, so "1,2," yields [1, 2].
        return Arrays.stream(string.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

}
