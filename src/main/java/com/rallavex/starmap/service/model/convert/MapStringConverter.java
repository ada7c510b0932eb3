/*
 * Converts string-keyed maps to and from JSON text through JsonUtils for the MapStruct converters
 * that name it in their uses clause.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class MapStringConverter {

    String mapToString(Map<String, ?> map) {
        return JsonUtils.toString(map);
    }

    Map<String, Object> stringToMap(String string) {
        // The anonymous TypeReference subclass keeps the full Map<String, Object> type available
        // to Jackson at runtime.
        return JsonUtils.toMap(string, new TypeReference<Map<String, Object>>() {
        });
    }
}
