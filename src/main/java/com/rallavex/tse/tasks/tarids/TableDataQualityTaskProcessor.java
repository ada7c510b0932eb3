/*
 * Runs a table data-quality task on the Tardis engine through TardisEngineAdapter and tracks the
 * outcome across scheduler callbacks. execute and checkComplete both lead to requestAndRetry,
 * which builds parameters with assembleParam and sends one request while the attempt count is
 * below the configured limit. handleExeResult then maps the HttpExecuteResult to success, failure,
 * or a hang-up that asks for a callback. On hang-up the result is stored on the task instance, and
 * getResult reads it back on the next check, so attempts add up across calls.
 */
package com.rallavex.tse.tasks.tarids;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.tasks.tarids.integration.TardisEngineAdapter;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineProperties;
import com.rallavex.tse.tasks.tarids.integration.dto.HttpExecuteResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableDataQualityTaskProcessor implements TaskProcessor {

    @Resource
    private TardisEngineAdapter tardisEngineAdapter;

    @Resource
    private TardisEngineProperties tardisEngineProperties;

    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    /**
     * 支持的节点类型
     *
     * @return task type
     */
    @Override
    public Set<String> supportTaskType() {
        // Returns a one-element set, so this processor answers for the data-quality task type
        // alone.
        return Collections.singleton(TardisTaskType.TARDIS_TASK_DATA_QUALITY);
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }

    @Override
    public ExecutionResult execute(TaskExecutionContext tec) {

        // A new result is created here, so the attempt count starts over on each execute; later
        // attempts are counted on the result read back in checkComplete.
        HttpExecuteResult result = new HttpExecuteResult();
        //执行数据表质量校验任务
        requestAndRetry(tec, result);
        return handleExeResult(result, tec);
    }

    /**
     * 检查任务在执行器上的执行结果
     */
    @Override
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        // Without a task instance there is no stored result to read, so the check fails at once.
        if (Objects.isNull(tec.getTaskInstance())) {
            return ExecutionResult.failed()
                    .build();
        }
        HttpExecuteResult result = getResult(tec);
        // A missing stored result also ends as failed instead of sending a new request.
        if (Objects.isNull(result)) {
            return ExecutionResult.failed()
                    .build();
        }
        // A request that already succeeded is reported as success without contacting the engine
        // again.
        if (result.isReqSuccess()) {
            return ExecutionResult.success().build();
        }
        return checkAndRetryTask(tec, result);
    }

    private ExecutionResult checkAndRetryTask(TaskExecutionContext tec, HttpExecuteResult result) {
        //当前tardis任务执行失败，则检查是否重试，尝试继续发起tardis任务
        if (!result.isReqSuccess()) {
            requestAndRetry(tec, result);
        }
        return handleExeResult(result, tec);
    }

    /**
     * 构建请求参数
     * @param tec taskExecutionContext
     * @return jsonObject
     */
    private JSONObject assembleParam(TaskExecutionContext tec) {
        JSONObject param = new JSONObject();
        // Only the first process instance id decides the trigger type and which process parameters
        // are copied.
        TaskProcessInstance processInstance = taskProcessInstanceService.getById(tec.getProcessInstanceIds().get(0));
        // Manual runs send MANUAL plus every parameter stored under this process instance's id;
        // trigger types other than manual, cron or interval yield an empty parameter object.
        if (processInstance.getTriggerType() == TaskScheduleType.MANUAL.getValue()) {
            param.put("scheduleType", "MANUAL");
            param.putAll(tec.getParams().getProcessParams().get(String.valueOf(processInstance.getId())));
        } else if (processInstance.getTriggerType() == TaskScheduleType.CRON.getValue() || processInstance.getTriggerType() == TaskScheduleType.INTERVAL.getValue()) {
            // 定时任务 {"scheduleType", "AUTO | SCHEDULE"}
            param.put("scheduleType", "SCHEDULE");
            TardisParamParser paramParser = new TardisParamParser(tec);
            JSONObject partitionConfig = new JSONObject(tec.getTask().getData()).getJSONObject("partitionConfig");
            // In a cron or interval run the process's start task is marked SCHEDULE and every
            // other task AUTO, replacing the value set just above.
            if (Objects.equals(processInstance.getStartTaskId(), tec.getTaskId())) {
                param.put("scheduleType", "SCHEDULE");
            } else {
                param.put("scheduleType", "AUTO");
            }
            if (Objects.nonNull(partitionConfig)) {
                String partitionValue = partitionConfig.getString("partitionValue");
                String valueType = partitionConfig.getString("valueType");
                List<Date> scheduleBizTime = new ArrayList<>();
                if (Objects.equals(processInstance.getStartTaskId(), tec.getTaskId())) {
                    // The start task uses the current time minus one day as its single business
                    // time.
                    scheduleBizTime.add(DateUtils.minus(new Date(), 1L, TimeUnit.DAYS));
                } else {
                    // Other tasks take the times gathered by TardisParamParser, each parsed with
                    // the YYYYMMDD_HHMMSS_3 format.
                    List<String> scheduleBizTimes = paramParser.getScheduleBizTimes();
                    if (CollectionUtils.isNotEmpty(scheduleBizTimes)) {
                        scheduleBizTime.addAll(scheduleBizTimes.stream().map(s -> DateFormatUtil.parseDate(DateFormatUtil.Format.YYYYMMDD_HHMMSS_3, s)).collect(Collectors.toList()));
                    }
                }
                // Only a VARIABLE partition value is used as a SimpleDateFormat pattern; for
                // example yyyyMMdd turns each business time into an eight-digit day string in
                // bizDates.
                if (Objects.equals(valueType, "VARIABLE") && CollectionUtils.isNotEmpty(scheduleBizTime)) {
                    SimpleDateFormat partitionDateFormat = new SimpleDateFormat(partitionValue);
                    param.put("bizDates", scheduleBizTime.stream().map(partitionDateFormat::format).collect(Collectors.toList()));
                }
            }
        }
        return param;
    }

    /**
     * 每次发起1次请求增加1次
     */
    private void requestAndRetry(TaskExecutionContext tec, HttpExecuteResult result) {
        // Example with a limit of 3: the count goes 1, 2, 3 over successive calls, so at most
        // three requests are sent; at 3 this branch only logs and keeps the previous outcome.
        if (result.getRetryTimes() < tardisEngineProperties.getReflectRetryTimes()) {
            // The count is raised before sending, so it equals the number of requests made so far.
            result.setRetryTimes(result.getRetryTimes() + 1);
            log.info("export task :{} the {} time execute。", tec.getTask().getGuid(), result.getRetryTimes());
            JSONObject param = assembleParam(tec);
            Object tablePath = tec.getTask().getData().get("tablePath");
            // The raw tablePath from the task data is passed unchanged; the adapter's boolean
            // becomes the request outcome.
            boolean isSuccess = tardisEngineAdapter.runTableDataQualityTask(tec.getTask().getWorkspaceId(), tablePath, param);
            result.setReqSuccess(isSuccess);
        } else {
            log.info("export task :{} request failed，retry times > {} ，no more retry，task failed",
                    tec.getTask().getGuid(), tardisEngineProperties.getReflectRetryTimes());
        }
    }

    private ExecutionResult handleExeResult(HttpExecuteResult result, TaskExecutionContext tec) {
        if (result.isReqSuccess()) {
            return ExecutionResult.success().result(result).build();
        } else {
            //重试次数用尽，任务失败
            if (result.getRetryTimes() >= tardisEngineProperties.getReflectRetryTimes()) {
                return ExecutionResult.failed().result(result).build();
            }
            // Below the limit the task is hung up with a callback delay value of 30, so a later
            // checkComplete can send the next attempt.
            ExecutionResult executionResult = ExecutionResult.hangUp().shouldCallback(true, 30L).result(result).build();
            //更新上下文
            tec.getTaskInstance().setResult(executionResult.toResult());
            return executionResult;
        }
    }

    @Override
    public ExecutionResult stop(TaskExecutionContext tec) {
        // Stopping only reports a stopped state; no request is sent to the engine.
        return ExecutionResult.stopped().build();
    }

    private HttpExecuteResult getResult(TaskExecutionContext tec) {
        TaskInstanceResult result = tec.getTaskInstance().getResult();
        // The hang-up path in handleExeResult is what writes this object onto the task instance.
        return result.getDataObject(HttpExecuteResult.class);
    }
}
