/*
 * Starts a remote export run through the adapter, copies the returned record into an
 * ExportTaskResult, and lets handleExeResult turn that state into success, stopped, failed or a
 * hang-up with a callback. The ExportTaskResult is the shared state between calls: it carries
 * recordId, state, retryTimes and pollingTimeCount, and the running path stores it in the task
 * instance result. checkComplete reads it back, polls the record by recordId, and hands it to
 * checkAndRetryExportTask, which can start a new run. stop reads the same stored object to cancel
 * the remote run.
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
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineConstant;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineProperties;
import com.rallavex.tse.tasks.tarids.integration.dto.ExportTaskRecord;
import com.rallavex.tse.tasks.tarids.integration.dto.ExportTaskResult;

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
import org.springframework.util.StringUtils;

/**
 * Runs TARDIS_EXPORT_TASK nodes. It starts a remote export run, polls its record until a finished
 * state, and starts a new run on failure while the retry budget lasts.
 */
@Slf4j
public class TardisExportTaskProcessor implements TaskProcessor {

    /**
     * Starts, polls and cancels remote export runs, always keyed by workspace id and task guid.
     */
    @Resource
    private TardisEngineAdapter tardisEngineAdapter;

    /**
     * Supplies the retry limit and the map from poll count to callback delay in seconds.
     */
    @Resource
    private TardisEngineProperties tardisEngineProperties;

    /**
     * Loads the process instance, whose trigger type decides how the request params are built.
     */
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    /**
     * 支持的节点类型
     *
     * @return task type
     */
    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(TardisTaskType.TARDIS_EXPORT_TASK);
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }

    @Override
    public ExecutionResult execute(TaskExecutionContext tec) {

        // A new result starts retryTimes at zero, so each execute call gets the full retry budget.
        ExportTaskResult result = new ExportTaskResult();
        //执行tardis任务
        requestAndRetry(tec, result);
        // The first run may come back still running, and then it is stored and polled through
        // checkComplete.
        return handleExeResult(result, tec);
    }

    /**
     * 检查任务在执行器上的执行结果
     */
    @Override
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        if (Objects.isNull(tec.getTaskInstance())) {
            return ExecutionResult.failed()
                    .build();
        }
        // Reads the object stored in the task instance result. If nothing was stored, the node
        // fails and no run is started.
        ExportTaskResult result = getTaskExportRecord(tec);
        if (Objects.isNull(result)) {
            return ExecutionResult.failed()
                    .build();
        }
        //当前tardis任务状态是运行中，需要查询最新的任务状态
        if (Objects.nonNull(result.getRecordId())) {
            // Polling happens only when a run was recorded. Without a recordId the stored state is
            // kept as it is.
            ExportTaskRecord currentResult = tardisEngineAdapter.getExportTaskRecord(tec.getTask().getWorkspaceId(), tec.getTask().getGuid(), result.getRecordId());
            // The poll count goes up even when no record comes back, and it picks the next
            // callback delay in handleExeResult.
            result.setPollingTimeCount(result.getPollingTimeCount() + 1);
            if (Objects.nonNull(currentResult)) {
                // The newest record replaces every tracked field, so handleExeResult judges only
                // the latest state.
                result.setRecordId(currentResult.getId());
                result.setState(currentResult.getState());
                result.setDuration(currentResult.getDuration());
                result.setCreateTime(currentResult.getCreateTime());
                result.setUpdateTime(currentResult.getUpdateTime());
                result.setErrorMsg(currentResult.getErrorMsg());
            } else {
                // A missing record is treated as FAILED, which sends the task into the retry path
                // below.
                result.setState(TardisEngineConstant.ExportTaskRecordState.FAILED.name());
            }
        }
        return checkAndRetryExportTask(tec, result);
    }

    private ExecutionResult checkAndRetryExportTask(TaskExecutionContext tec, ExportTaskResult result) {
        //当前tardis任务执行失败，则检查是否重试，尝试继续发起tardis任务
        if (result.isFailed()) {
            // Only a FAILED state starts a new run. Running states fall through to polling, and
            // success or cancel ends the node.
            requestAndRetry(tec, result);
        }
        return handleExeResult(result, tec);
    }

    /**
     * 构建请求参数
     * @param tec taskExecutionContext
     * @param result 导出任务结果
     * @return jsonObject
     */
    private JSONObject assembleParam(TaskExecutionContext tec, ExportTaskResult result) {
        JSONObject param = new JSONObject();
        // Only the first process instance id is read, so the context must hold at least one id.
        TaskProcessInstance processInstance = taskProcessInstanceService.getById(tec.getProcessInstanceIds().get(0));
        if (processInstance.getTriggerType() == TaskScheduleType.MANUAL.getValue()) {
            param.put("scheduleType", "MANUAL");
            // These entries are merged after MANUAL is put, so a scheduleType key in this
            // process's params takes precedence.
            param.putAll(tec.getParams().getProcessParams().get(String.valueOf(processInstance.getId())));
        } else if (processInstance.getTriggerType() == TaskScheduleType.CRON.getValue() || processInstance.getTriggerType() == TaskScheduleType.INTERVAL.getValue()) {
            // 定时任务 {"scheduleType", "AUTO | SCHEDULE"}
            param.put("scheduleType", "SCHEDULE");
            TardisParamParser paramParser = new TardisParamParser(tec);
            // partitionConfig comes from the task data. Without it no bizDates are sent, and only
            // scheduleType goes out.
            JSONObject partitionConfig = new JSONObject(tec.getTask().getData()).getJSONObject("partitionConfig");
            // Overrides the SCHEDULE set above: the process start task keeps SCHEDULE and any
            // later task sends AUTO.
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
                    // The start task has no upstream time, so it uses the current moment minus one
                    // day.
                    scheduleBizTime.add(DateUtils.minus(new Date(), 1L, TimeUnit.DAYS));
                } else {
                    // Downstream tasks use the parser's biz times, which are parsed back to dates
                    // in the YYYYMMDD_HHMMSS_3 layout.
                    List<String> scheduleBizTimes = paramParser.getScheduleBizTimes();
                    if (CollectionUtils.isNotEmpty(scheduleBizTimes)) {
                        scheduleBizTime.addAll(scheduleBizTimes.stream().map(s -> DateFormatUtil.parseDate(DateFormatUtil.Format.YYYYMMDD_HHMMSS_3, s)).collect(Collectors.toList()));
                    }
                }
                if (Objects.equals(valueType, "VARIABLE") && CollectionUtils.isNotEmpty(scheduleBizTime)) {
                    // partitionValue is used as the date pattern. For example, "yyyyMMdd" turns
                    // each date into an eight-digit day string.
                    SimpleDateFormat partitionDateFormat = new SimpleDateFormat(partitionValue);
                    param.put("bizDates", scheduleBizTime.stream().map(partitionDateFormat::format).collect(Collectors.toList()));
                }
            }
        }
        // Trigger types other than manual, cron or interval return an empty param.
        return param;
    }

    /**
     * 每次发起1次请求增加1次
     */
    private void requestAndRetry(TaskExecutionContext tec, ExportTaskResult result) {
        // The count is raised before the request. With a limit of 3, the first three calls each
        // start a run and the fourth only logs.
        if (result.getRetryTimes() < tardisEngineProperties.getReflectRetryTimes()) {
            result.setRetryTimes(result.getRetryTimes() + 1);
            log.info("export task :{} the {} time execute。", tec.getTask().getGuid(), result.getRetryTimes());
            JSONObject param = assembleParam(tec, result);
            // The params are rebuilt on each attempt, so a retry sees the current process params
            // and time.
            ExportTaskRecord newResult = tardisEngineAdapter.runExportTask(tec.getTask().getWorkspaceId(), tec.getTask().getGuid(), param);
            // A null response marks the state FAILED but keeps the previous recordId and poll
            // count.
            if (Objects.isNull(newResult)) {
                result.setState(TardisEngineConstant.ExportTaskRecordState.FAILED.name());
            } else {
                result.setRecordId(newResult.getId());
                result.setState(newResult.getState());
                result.setDuration(newResult.getDuration());
                result.setCreateTime(newResult.getCreateTime());
                result.setUpdateTime(newResult.getUpdateTime());
                result.setErrorMsg(newResult.getErrorMsg());
                // A new run resets the poll count, so callback delays start again from the first
                // entry of the interval map.
                result.setPollingTimeCount(0);
            }
        } else {
            log.info("export task :{} request failed，retry times > {} ，no more retry，task failed",
                    tec.getTask().getGuid(), tardisEngineProperties.getReflectRetryTimes());
            // Once attempts are used up, the state is forced to FAILED so handleExeResult ends the
            // node as failed.
            result.setState(TardisEngineConstant.ExportTaskRecordState.FAILED.name());
        }
    }

    private ExecutionResult handleExeResult(ExportTaskResult result, TaskExecutionContext tec) {
        // Success ends the node at once, whatever retries are left.
        if (result.isFinished()) {
            if (result.isSuccess()) {
                return ExecutionResult.success().result(result).build();
            }
            if (result.isCanceled()) {
                // A canceled record stops the node instead of failing it, and it is not retried.
                return ExecutionResult.stopped().result(result).errorMsg("job is canceled").build();
            }
            // Because the count was raised before each request, a limit of 3 allows two hang-ups
            // after failures, and the third failure ends the node.
            if (result.getRetryTimes() < tardisEngineProperties.getReflectRetryTimes()) {
                // A finished failure with attempts left waits 30 s. The next checkComplete then
                // sees FAILED and starts a new run.
                return ExecutionResult.hangUp().shouldCallback(true, 30L).result(result).build();
            } else {
                return ExecutionResult.failed().result(result).build();
            }
        } else {
            //根据轮询次数更新回调时间
            long callbackSeconds = tardisEngineProperties.getReflectPollingTimeIntervalMap().getOrDefault(result.getPollingTimeCount(), 30L);
            // The delay is looked up by poll count and falls back to 30 s. For example, a count of
            // 2 with no entry for 2 in the map waits 30 s.
            ExecutionResult executionResult = ExecutionResult.hangUp().shouldCallback(true, callbackSeconds).result(result).build();
            //更新上下文
            tec.getTaskInstance().setResult(executionResult.toResult());
            return executionResult;
        }
    }

    @Override
    public ExecutionResult stop(TaskExecutionContext tec) {
        // Without a task instance there is no stored recordId, so the node is only marked stopped.
        if (Objects.isNull(tec.getTaskInstance())) {
            return ExecutionResult.stopped()
                    .build();
        }
        ExportTaskResult result = getTaskExportRecord(tec);
        if (Objects.isNull(result)) {
            return ExecutionResult.stopped()
                    .build();
        }
        // The remote run is cancelled only when one was started. The node is reported stopped in
        // every case.
        if (StringUtils.hasLength(result.getRecordId())) {
            tardisEngineAdapter.cancelExportTask(tec.getTask().getWorkspaceId(), tec.getTask().getGuid(), result.getRecordId());
        }
        return ExecutionResult.stopped().build();
    }

    /**
     * Converts the stored task instance result back into the ExportTaskResult written by
     * handleExeResult.
     */
    private ExportTaskResult getTaskExportRecord(TaskExecutionContext tec) {
        TaskInstanceResult result = tec.getTaskInstance().getResult();
        return result.getDataObject(ExportTaskResult.class);
    }
}
