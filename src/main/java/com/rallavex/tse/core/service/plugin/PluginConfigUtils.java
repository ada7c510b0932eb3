/*
 * Reads a task's period dependency settings from its plugin config map by converting the map to
 * fastjson JSON and binding it to PluginConfigDTO.
 */
package com.rallavex.tse.core.service.plugin;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;

import java.util.Objects;

/**
 * 任务插件配置工具
 */
public final class PluginConfigUtils {

    private PluginConfigUtils() {
    }

    /**
     * 任务的周期依赖配置，没有时返回null
     */
    public static PluginConfigDTO.PeriodDependencyConfig getPeriodDependencyConfig(Task task) {
        // fastjson toJSON gives null for a null plugin config. In that case this method returns
        // null rather than an empty config.
        JSONObject pluginConfigJson = (JSONObject) JSONObject.toJSON(task.getPluginConfig());
        if (Objects.isNull(pluginConfigJson)) {
            return null;
        }
        return pluginConfigJson.toJavaObject(PluginConfigDTO.class).getPeriodDependency();
    }
}
