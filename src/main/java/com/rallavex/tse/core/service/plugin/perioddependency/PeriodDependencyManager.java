/*
 * Keeps the period type stored in each task's plugin config in step with its upstream tasks.
 * updateTaskPeriodType takes the highest period type, by enum ordinal, among the upstream configs
 * and writes it only when it differs from the stored value. updatePostTaskPeriodType walks
 * downstream, recomputes each TARDIS_RP successor and recurses from every successor that changed.
 * Tasks are loaded through the core TaskService, while relations and the update go to the starmap
 * task service.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO.PeriodDependencyConfig;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO.PeriodType;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.plugin.PluginConfigUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 周期依赖类型维护：RP 任务的周期类型取自上游任务（最粗的周期，上游都没有时为 NONE），
 * 保存在任务插件配置 periodDependency.periodType 中
 */
@Component
public class PeriodDependencyManager {

    private static final Logger log = LoggerFactory.getLogger(PeriodDependencyManager.class);

    private static final String PERIOD_DEPENDENCY = "periodDependency";

    private static final String RP_TASK_TYPE = "TARDIS_RP";

    @Resource
    private TaskService taskService;

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    /**
     * 按上游任务重新计算并保存任务的周期类型
     *
     * @return 周期类型有变化时返回true
     */
    public boolean updateTaskPeriodType(Task task) {
        // Starting at NONE means a task with no upstream relations, or whose upstreams carry no
        // period type, ends up NONE.
        PeriodType periodType = PeriodType.NONE;
        for (TaskRelation relation : starmapServiceFactory.getTaskService().listPreRelation(task.getId())) {
            Task preTask = taskService.getTaskById(relation.getPreId());
            PeriodDependencyConfig preConfig = Objects.isNull(preTask) ? null : PluginConfigUtils.getPeriodDependencyConfig(preTask);
            // A later-declared PeriodType wins. For example, upstream types at ordinals 1 and 3
            // give the ordinal-3 type. Missing upstream tasks and null configs or types are
            // skipped.
            if (Objects.nonNull(preConfig) && Objects.nonNull(preConfig.getPeriodType()) && preConfig.getPeriodType().ordinal() > periodType.ordinal()) {
                periodType = preConfig.getPeriodType();
            }
        }
        // When the task has no config, a new empty one is created. Its null type never equals the
        // computed type, so NONE is still written in that case.
        PeriodDependencyConfig config = Optional.ofNullable(PluginConfigUtils.getPeriodDependencyConfig(task)).orElseGet(PeriodDependencyConfig::new);
        // An unchanged type returns false without writing, which also stops the downstream
        // recursion at this task.
        if (Objects.equals(config.getPeriodType(), periodType)) {
            return false;
        }
        config.setPeriodType(periodType);
        // The plugin config is copied into a new HashMap before the change, and the task object
        // then receives the new map.
        Map<String, Object> pluginConfig = Objects.isNull(task.getPluginConfig()) ? new HashMap<>() : new HashMap<>(task.getPluginConfig());
        pluginConfig.put(PERIOD_DEPENDENCY, JSONObject.toJSON(config));
        task.setPluginConfig(pluginConfig);
        // 只更新插件配置；更新事件再次进入观察者时周期类型已存在，不会再次计算
        Task update = new Task();
        update.setId(task.getId());
        update.setPluginConfig(pluginConfig);
        starmapServiceFactory.getTaskService().updateTask(update);
        log.info("task {} period type -> {}", task.getId(), periodType);
        return true;
    }

    /**
     * 下游 RP 任务重新计算周期类型，有变化时继续向其下游传递
     */
    public void updatePostTaskPeriodType(Task task) {
        // The walk is depth-first. Non-RP successors are neither updated nor traversed further, so
        // propagation stops at them.
        for (TaskRelation relation : starmapServiceFactory.getTaskService().listPostRelation(task.getId())) {
            Task postTask = taskService.getTaskById(relation.getPostId());
            // The checks short-circuit in order: missing task, then type, then the recompute. A
            // non-RP successor therefore never triggers a write.
            if (Objects.nonNull(postTask) && Objects.equals(RP_TASK_TYPE, postTask.getType()) && updateTaskPeriodType(postTask)) {
                updatePostTaskPeriodType(postTask);
            }
        }
    }
}
