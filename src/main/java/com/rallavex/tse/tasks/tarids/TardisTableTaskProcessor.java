/*
 * execute makes sure the context has params, then prepareTaskPeriodParam reads the task's plugin
 * config and visits each process instance triggered by cron or interval. For each one it derives a
 * single period date from the instance's creation time. It writes that date under "periods" in the
 * instance's own param map as formatted text, and into a shared custom param map as a Date. Every
 * process param map is then tagged with the period type. A forced dependency with no periods at
 * all throws, and execute turns that into a failed result.
 */
package com.rallavex.tse.tasks.tarids;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO.PeriodDependencyConfig;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO.PeriodType;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.core.service.DatasetPartitionInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

/**
 * Processor for "TARDIS_TABLE" tasks. It does no data work: it only adds period parameters to each
 * process instance's params and passes the params downstream unchanged.
 */
@Slf4j
public class TardisTableTaskProcessor implements TaskProcessor {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Resource
    private DatasetPartitionInstanceService datasetPartitionInstanceService;

    /**
     * Read once per process instance id to get its trigger type and creation time.
     */
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(TardisTaskType.TABLE);
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {
    }


    @Override
    public ExecutionResult execute(TaskExecutionContext tec) {
        log.info("execute table task ctx:{}", tec);
        // Filled in because prepareTaskPeriodParam and after both read the params.
        if (Objects.isNull(tec.getParams())) {
            tec.setParams(new TaskExecutionParam());
        }
        // 准备任务周期调度参数
        try {
            // Any exception here, including the missing-periods check, becomes a failed result
            // carrying its message; maps already changed before the throw stay changed on the
            // context.
            prepareTaskPeriodParam(tec);
        } catch (Exception e) {
            return ExecutionResult.failed().errorMsg(e.getMessage()).throwable(e).build();
        }
        return ExecutionResult.success().build();
    }




    /**
     * There is no status check, so whatever result is passed in, the context's params, with any
     * period entries written so far, are handed on.
     */
    @Override
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        // 设置nextTaskParam，用于实例化派发
        tec.setDeliverParams(convertDeliverParam(tec, tec.getParams()));
    }

    /**
     * Returns the same object, so the deliver params and the context params are one instance and
     * later writes to either show in both.
     */
    private TaskExecutionParam convertDeliverParam(TaskExecutionContext tec, TaskExecutionParam param) {
        return param;
    }

    /**
     * 准备周期调度参数
     *
     * @param tec
     */
    private void prepareTaskPeriodParam(TaskExecutionContext tec) throws Exception {
        Task task = tec.getTask();
        // A null plugin config converts to null, and the method then returns before any periodType
        // is set.
        JSONObject pluginConfigJson = (JSONObject) JSONObject.toJSON(task.getPluginConfig());
        if (Objects.isNull(pluginConfigJson)) {
            return;
        }
        // The JSON round trip maps the plugin config, whatever its runtime type, onto
        // PluginConfigDTO.
        PluginConfigDTO pluginConfig = pluginConfigJson.toJavaObject(PluginConfigDTO.class);
        PeriodDependencyConfig periodDependency = Objects.isNull(pluginConfig.getPeriodDependency()) ? new PeriodDependencyConfig() : pluginConfig.getPeriodDependency();
        Boolean isForceDependency = periodDependency.getIsForceDependency();
        PeriodType periodType = periodDependency.getPeriodType();
        // With no period type or NONE, only the existing process param maps are tagged NONE; no
        // periods are computed and the forced-dependency check is never reached.
        if (Objects.isNull(periodType) || Objects.equals(periodType, PeriodType.NONE)) {
            for (Map<String, Object> processParam : tec.getParams().getProcessParams().values()) {
                processParam.put("periodType", PeriodType.NONE);
            }
            return;
        }

        for (Long processInstanceId : tec.getProcessInstanceIds()) {
            TaskProcessInstance processInstance = taskProcessInstanceService.getById(processInstanceId);
            // 自动调度时需要加
            if (Objects.equals(TaskScheduleType.CRON.getValue(), processInstance.getTriggerType()) || Objects.equals(TaskScheduleType.INTERVAL.getValue(), processInstance.getTriggerType())) {
                // Creates the entry, keyed by the instance id as a string, if it is absent.
                Map<String, Object> params = tec.getParams().getProcessParams().computeIfAbsent(String.valueOf(processInstanceId), k -> new HashMap<>());
                List<Date> periods = computePeriod(periodDependency, processInstance.getGmtCreate());
                log.info("定时调度添加周期实例：{}", periods);
                // Stored as strings in the YYYYMMDD_HHMMSS format, while effectivePeriods below
                // keeps the same dates as Date objects.
                params.put("periods", periods.stream().map(DateFormatUtil.Format.YYYYMMDD_HHMMSS::format).collect(Collectors.toList()));
                // 处理 pds的前置依赖配置信息
                Map<String, Object> periodDependencyParam = tec.getParams().getCustomParams().computeIfAbsent("periodDependency", key -> new HashMap<>());
                // All instances share one periodDependency map, so each cron or interval instance
                // overwrites effectivePeriods and only the last one visited is left.
                periodDependencyParam.put("effectivePeriods", periods);
            }
        }

        // Only the "periods" key counts, and manually triggered instances never get it.
        boolean isEmptyPeriods = true;

        // 校验periods的信息
        for (Map<String, Object> processParam : tec.getParams().getProcessParams().values()) {
            // Every map gets the type, including maps of manually triggered instances and maps
            // that existed before this method ran.
            processParam.put("periodType", periodType);
            if (processParam.containsKey("periods")) {
                isEmptyPeriods = false;
            }
        }
        // 校验结果是否为空
        if (isEmptyPeriods && Objects.equals(isForceDependency, Boolean.TRUE)) {
            // Thrown only when isForceDependency is exactly TRUE; null or FALSE lets a run with no
            // periods pass.
            throw new Exception(String.format("Pds period type is: %s,but param has no periods", periodType));
        }
    }

    /**
     * Returns one date: the start of the period before the one containing date. periodType is
     * non-null here because the caller returns earlier on null or NONE.
     */
    private List<Date> computePeriod(final PeriodDependencyConfig periodDependency, final Date date) {
        // 按周期类型对齐到周期起点
        Date refinedDate = periodDependency.getPeriodType().refine(date);
        // 向前偏移一个周期 (T-1)
        refinedDate = periodDependency.getPeriodType().shift(refinedDate, -1);
        // Always a one-element list, so each qualifying instance gets exactly one period.
        return CollectionUtils.singletonList(refinedDate);
    }

}
