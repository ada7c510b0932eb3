/*
 * Gathers, from a task execution context's process and custom parameters, the source-table changed
 * partitions and the schedule business times a Tardis task should act on. parseParam merges
 * TableChangedPartitions from every process parameter map, from custom entries under the
 * latest-update-partition prefix, and from the period-dependency parameter lists, reusing
 * parseProcessParam for maps shaped like process parameters. getScheduleBizTimes merges
 * period-dependency effective periods with business times found in each process parameter map into
 * one sorted list of unique strings. Both read only from the context given to the constructor.
 */
package com.rallavex.tse.tasks.tarids;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.common.service.facade.dto.RpComplementParam;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.core.service.plugin.perioddependency.PeriodTaskParam;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineConstant;
import com.rallavex.tse.tasks.tarids.integration.dto.TableChangedPartitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class TardisParamParser {

    /**
     * Each method calls getParams on this context again, so results follow whatever the context
     * holds at call time.
     */
    private TaskExecutionContext tec;

    public TardisParamParser(TaskExecutionContext tec) {
        this.tec = tec;
    }

    public JSONArray parseParam() {
        // One flat array collects partitions from all sources; nothing is de-duplicated, so the
        // same table can appear more than once.
        JSONArray sourceTableChangedPartitions = new JSONArray();
        Map<String, Map<String, Object>> processParams = tec.getParams().getProcessParams();
        for (Map.Entry<String, Map<String, Object>> processParam : processParams.entrySet()) {
            sourceTableChangedPartitions.addAll(this.parseProcessParam(processParam.getValue()));
        }
        Map<String, Map<String, Object>> customParams = tec.getParams().getCustomParams();
        for (Map.Entry<String, Map<String, Object>> customParamEntry : customParams.entrySet()) {
            JSONObject value = new JSONObject(customParamEntry.getValue());
            // Custom entries are matched by key prefix, so several latest-update entries can each
            // contribute; one is kept only when both its table path and changed partitions are
            // non-empty.
            if (customParamEntry.getKey().startsWith(TardisEngineConstant.RP_LATEST_UPDATE_PARTITION)) {
                TableChangedPartitions tableChangedPartitions = new JSONObject(value).toJavaObject(TableChangedPartitions.class);
                if (CollectionUtils.isNotEmpty(tableChangedPartitions.getSourceTableFullPath()) && CollectionUtils.isNotEmpty(tableChangedPartitions.getChangedPartitions())) {
                    sourceTableChangedPartitions.add(tableChangedPartitions);
                }
            }
            // The period-dependency entry holds a periodParams list whose items are parsed exactly
            // like a process parameter map.
            if (customParamEntry.getKey().equals("periodDependency")) {
                PeriodTaskParam periodTaskParam = value.getObject("periodParams", PeriodTaskParam.class);
                if (Objects.nonNull(periodTaskParam) && CollectionUtils.isNotEmpty(periodTaskParam.getParams())) {
                    for (JSONObject processPeriodParam : periodTaskParam.getParams()) {
                        sourceTableChangedPartitions.addAll(this.parseProcessParam(processPeriodParam));
                    }
                }
            }
        }
        return sourceTableChangedPartitions;
    }

    private List<TableChangedPartitions> parseProcessParam(Map<String, Object> processParam) {
        List<TableChangedPartitions> processParams = new ArrayList<>();
        for (Map.Entry<String, Object> tableParam : processParam.entrySet()) {
            // Only the changed-partitions key is read, and only when its value converts to a JSON
            // collection; a single object or scalar is ignored.
            if (TardisEngineConstant.SOURCE_TABLE_CHANGED_PARTITIONS.equals(tableParam.getKey())) {
                Object json = JSON.toJSON(tableParam.getValue());
                if (json instanceof Collection) {
                    JSONArray param = (JSONArray) JSONObject.toJSON(json);
                    List<TableChangedPartitions> tableChangedPartitions = param.toJavaList(TableChangedPartitions.class);
                    if (CollectionUtils.isNotEmpty(tableChangedPartitions)) {
                        processParams.addAll(tableChangedPartitions);
                    }
                }
            }
        }
        if (processParam.containsKey("rpComplementParam")) {
            JSONArray params = (JSONArray) JSONArray.toJSON(processParam.get("rpComplementParam"));
            if (CollectionUtils.isNotEmpty(params)) {
                List<RpComplementParam> rpComplementParams = params.toJavaList(RpComplementParam.class);
                for (RpComplementParam complementParam : rpComplementParams) {
                    // A complement entry is kept only when it targets this task (rpId equals the
                    // task guid) and names both a source table guid and at least one partition.
                    if (Objects.equals(complementParam.getRpId(), tec.getTask().getGuid())
                            && StringUtils.hasLength(complementParam.getSourceTableGuid())
                            && CollectionUtils.isNotEmpty(complementParam.getSourceTablePartitions())) {
                        TableChangedPartitions tableChangedPartitions = new TableChangedPartitions();
                        // The guid is split on every dot into path segments, for example
                        // db.schema.table becomes [db, schema, table].
                        tableChangedPartitions.setSourceTableFullPath(Arrays.asList(complementParam.getSourceTableGuid().split("\\.")));
                        JSONArray changedPartitions = new JSONArray();
                        changedPartitions.addAll(complementParam.getSourceTablePartitions());
                        tableChangedPartitions.setChangedPartitions(changedPartitions);
                        processParams.add(tableChangedPartitions);
                    }
                }
            }
        }
        return processParams;
    }

    /**
     * 周期依赖任务有效时间
     */
    public List<String> getScheduleBizTimes() {
        // A set absorbs duplicates from all sources before the final sort.
        Set<String> scheduleBizTimes = new HashSet<>();

        Map<String, Object> periodDependencyParam = tec.getParams().getCustomParams().get("periodDependency");
        if (CollectionUtils.isNotEmpty(periodDependencyParam)) {
            // Effective periods are read as dates and rendered with YYYYMMDD_HHMMSS_3, the same
            // format TableDataQualityTaskProcessor parses them back with.
            List<Date> effectivePeriods = new JSONObject(periodDependencyParam).getJSONArray("effectivePeriods").toJavaList(Date.class);
            if (CollectionUtils.isNotEmpty(effectivePeriods)) {
                scheduleBizTimes.addAll(effectivePeriods.stream().map(DateFormatUtil.Format.YYYYMMDD_HHMMSS_3::format).collect(Collectors.toList()));
            }
        }

        for (Map.Entry<String, Map<String, Object>> processParams : tec.getParams().getProcessParams().entrySet()) {
            Map<String, Object> value = processParams.getValue();
            Object bizTimes = value.get(TardisEngineConstant.SCHEDULE_BIZ_TIMES);
            if (bizTimes instanceof Collection) {
                // Business times from process parameters are stringified with String.valueOf and
                // not reformatted.
                scheduleBizTimes.addAll(((Collection<?>) bizTimes).stream().map(String::valueOf).collect(Collectors.toList()));
            }
            if (Objects.nonNull(value.get("additionalScheduleBizTime"))) {
                // additionalScheduleBizTime is cast to a list of strings and added unchanged.
                List<String> additionalScheduleBizTime = (List<String>) value.get("additionalScheduleBizTime");
                scheduleBizTimes.addAll(additionalScheduleBizTime);
            }
        }
        // Sorting is by string order, not by parsed time.
        return scheduleBizTimes.stream().sorted().distinct().collect(Collectors.toList());
    }
}
