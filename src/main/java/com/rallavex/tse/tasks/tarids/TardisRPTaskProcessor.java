/*
 * Runs RP tasks for the scheduler by submitting a job to an engine through TardisEngineAdapter and
 * turning the returned RpResult into a success, stopped, failed or hang-up ExecutionResult. A
 * hang-up result asks for a delayed callback and is stored on the task instance. Later
 * checkComplete calls read it back, poll the job status, resubmit rejected or failed jobs while
 * the retry budget lasts, and evaluate the result again. The retry count and polling count travel
 * inside that stored RpResult between calls. stop cancels the engine job when a materialization id
 * exists, and after logs a metric and, on success, passes the latest changed partitions
 * downstream.
 */
package com.rallavex.tse.tasks.tarids;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.core.model.TriggerPostStrategyEnum;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.tse.common.util.monitor.TaskMatrixLogger;
import com.rallavex.tse.service.integration.service.airengine.api.AirEngineConstant;
import com.rallavex.tse.tasks.tarids.integration.TardisEngineAdapter;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineConstant;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineProperties;
import com.rallavex.tse.tasks.tarids.integration.dto.RpResult;
import com.rallavex.tse.tasks.tarids.integration.dto.TableChangedPartitions;
import com.rallavex.tse.tasks.tarids.integration.dto.TardisRpTaskResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.StringUtils;

@Slf4j
public class TardisRPTaskProcessor implements TaskProcessor {

    @Resource
    private TardisEngineAdapter tardisEngineAdapter;

    @Resource
    private TardisEngineProperties tardisEngineProperties;


    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(TardisTaskType.RP);
    }

    @Override
    public boolean parallel(TaskExecutionContext taskExecutionContext) {
        return false;
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {
    }

    @Override
    public ExecutionResult execute(TaskExecutionContext tec) {
        log.info("execute rp task:{}", JsonUtils.toString(tec));
        return executeRPTask(tec);
    }


    private ExecutionResult executeRPTask(TaskExecutionContext tec) {

        // The parser is built from the context as it stands now; checkComplete builds a new one,
        // so every resubmission re-reads the current context rather than reusing this instance.
        TardisParamParser paramParser = new TardisParamParser(tec);
        log.info("partition relation projection param :{}", JSONObject.toJSONString(paramParser));
        return executePartitionRPTask(tec, paramParser);
    }


    private ExecutionResult executePartitionRPTask(TaskExecutionContext tec, TardisParamParser paramParser) {

        // The first submission happens synchronously here, so a job that the engine reports
        // finished at once returns a final result without any callback.
        TardisRpTaskResult result = requestExecuteReflection(tec, paramParser);

        return checkAndGetExeResult(result,tec);
    }

    /**
     * Finished jobs map to success, stopped or failed. Anything unfinished, including a request
     * the engine rejected but that still has retries left, becomes a hang-up. Only the hang-up
     * branch writes to the task instance.
     */
    private ExecutionResult checkAndGetExeResult(TardisRpTaskResult result, TaskExecutionContext tec) {

        RpResult rpResult = result.getResult();

        if (rpResult.isFinished()) {
            if (rpResult.isSuccess()) {
                return ExecutionResult.success().result(result).build();
            }else if(rpResult.isCanceled()){
                // 任务被取消，设置停止后继续触发下游的策略
                setTriggerPostStrategyWhenStop(tec);
                return ExecutionResult.stopped().result(result).errorMsg("job is canceled").build();
            }
            else {
                return ExecutionResult.failed().result(result).build();
            }
        }
        // 按轮询次数取回调间隔（秒），默认30秒
        long callbackSeconds = tardisEngineProperties.getReflectPollingTimeIntervalMap().getOrDefault(rpResult.getPollingTimeCount(), 30L);
        // The interval map is keyed by the number of polls so far. For example, with a map of
        // {1:10}, the callback after the first poll waits 10 seconds, and at count 2 there is no
        // entry, so it falls back to 30 seconds.
        ExecutionResult executionResult = ExecutionResult.hangUp().shouldCallback(true, callbackSeconds).result(result).build();
        // Storing the hang-up result on the instance lets checkComplete and stop read back the
        // materialization id and the counters later. Without it, getRpTaskResult returns null and
        // checkComplete reports failure.
        tec.getTaskInstance().setResult(executionResult.toResult());
        return executionResult;
    }



    private TardisRpTaskResult requestExecuteReflection(TaskExecutionContext tec, TardisParamParser paramParser) {
        TardisRpTaskResult result = new TardisRpTaskResult();
        RpResult reflectResult = new RpResult();
        // The task guid serves as the rp id, so every resubmission of this task goes out under the
        // same id.
        reflectResult.setRpId(tec.getTask().getGuid());

        // 初次调用也计入重试次数
        requestAndRetry(paramParser, tec, reflectResult);

        result.setResult(reflectResult);
        return result;
    }

    /**
     * Mutates rpResult in place and uses getRetryTimes as the budget counter. With a limit of 3,
     * execute makes attempt 1 and checkComplete can make attempts 2 and 3. A rejection on attempt
     * 3 forces FAILED, and a fourth call only takes the else branch.
     */
    private void requestAndRetry(TardisParamParser paramParser, TaskExecutionContext tec,RpResult rpResult) {
        /**
         * case 1：获取物化状态为失败,且未到达配置的次数，重新提交任务。没有达到重试次数则表示任务应该继续下发执行，否则直接标识为失败
         * case 2：当物化请求未成功且未达到配置的重试次数，则继续重新提交，否则直接标识失败
         */

        if (rpResult.getRetryTimes() < tardisEngineProperties.getReflectRetryTimes()) {
            // The counter is raised before submitting, so the log line and the limit check below
            // both count the attempt in progress.
            rpResult.setRetryTimes(rpResult.getRetryTimes() + 1);
            log.info("rp :{} the {} time execute。", rpResult.getRpId(), rpResult.getRetryTimes());

            // Partitions are parsed again on each attempt instead of being cached in rpResult.
            JSONArray sourceTableChangePartitions = paramParser.parseParam();



            // The resourceParam option must be a JSON string; when it is absent or parses to null,
            // an empty object is sent instead.
            JSONObject otherParam = JSONObject.parseObject((String) tec.getOptions().get("resourceParam"));
            if (otherParam == null) {
                otherParam = new JSONObject();
            }
            // 自动化触发的节点，添加参数scheduleBizTimes -> 自动化触发定时执行物化的每次时间
            List<String> scheduleBizTimes = paramParser.getScheduleBizTimes();
            if (CollectionUtils.isNotEmpty(scheduleBizTimes)) {
                otherParam.put(TardisEngineConstant.SCHEDULE_BIZ_TIMES,scheduleBizTimes);
            }

            // The id, state and request flag are overwritten from each new response, so stop and
            // checkComplete always act on the latest submitted job.
            RpResult newRpResult = tardisEngineAdapter.startRp(tec.getTask().getWorkspaceId(),
                    rpResult.getRpId(),
                    otherParam,
                    sourceTableChangePartitions);

            rpResult.setMaterializationId(newRpResult.getMaterializationId());
            rpResult.setMaterializationState(newRpResult.getMaterializationState());
            rpResult.setReqSuccess(newRpResult.isReqSuccess());

            // 请求物化任务失败
            if (!rpResult.isReqSuccess()) {
                // Only the final allowed attempt replaces the engine state with FAILED. On earlier
                // attempts the response state is kept, and the next checkComplete sees reqSuccess
                // false and submits again.
                if (rpResult.getRetryTimes() >= tardisEngineProperties.getReflectRetryTimes()) {
                    log.info("rp :{} submit job failed on {} time, task execute failed", rpResult.getRpId(), rpResult.getRetryTimes());
                    rpResult.setMaterializationState(AirEngineConstant.JobState.FAILED.name());
                    rpResult.setFailureInfo(newRpResult.getFailureInfo());
                }else {
                    log.info("rp:{} request failed on {} time，retry later on", rpResult.getRpId(), rpResult.getRetryTimes());
                    rpResult.setFailureInfo(newRpResult.getFailureInfo());
                }
            }
        } else {
            // No request is sent here, for example when a failed job is polled after the last
            // allowed attempt; the state is simply forced to FAILED.
            log.info("rp :{} request failed，retry times > {} ，no more retry，task failed", rpResult.getRpId(), tardisEngineProperties.getReflectRetryTimes());
            rpResult.setMaterializationState(AirEngineConstant.JobState.FAILED.name());
        }
    }

    private void setTriggerPostStrategyWhenStop(TaskExecutionContext tec){
        // A missing config or list is created and written back onto the task, and STOPPED_CONTINUE
        // is added only if absent, so repeated cancellations leave a single entry.
        StrategyConfig strategyConfig = Optional.ofNullable(tec.getTask().getStrategyConfig()).orElse(new StrategyConfig());
        List<TriggerPostStrategyEnum> triggerPostStrategy = Optional.ofNullable(strategyConfig.getTriggerPostStrategy())
                .orElse(new ArrayList<>());
        if(!triggerPostStrategy.contains(TriggerPostStrategyEnum.STOPPED_CONTINUE)){
            triggerPostStrategy.add(TriggerPostStrategyEnum.STOPPED_CONTINUE);
        }
        strategyConfig.setTriggerPostStrategy(triggerPostStrategy);
        tec.getTask().setStrategyConfig(strategyConfig);
    }

    @Override
    public ExecutionResult stop(TaskExecutionContext tec) {
        // Without an instance there is no stored result and so no job to cancel; the stop is still
        // reported as stopped.
        if (Objects.isNull(tec.getTaskInstance())) {
            return ExecutionResult.stopped().build();
        }
        TardisRpTaskResult result = getRpTaskResult(tec);
        if (Objects.isNull(result) || Objects.isNull(result.getResult())) {
            return ExecutionResult.stopped().build();
        }

        // A submission the engine rejected may carry no materialization id, in which case no
        // cancel request is sent.
        if (StringUtils.hasLength(result.getResult().getMaterializationId())) {
            tardisEngineAdapter.stopReflectionJob(result.getResult().getMaterializationId());
        }

        return ExecutionResult.stopped().build();
    }


    @Override
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        // No stored result means execute never hung up, so there is nothing to poll and failure is
        // reported.
        if (Objects.isNull(tec.getTaskInstance())) {
            return ExecutionResult.failed().build();
        }
        TardisRpTaskResult result = getRpTaskResult(tec);
        if (Objects.isNull(result) || Objects.isNull(result.getResult())) {
            return ExecutionResult.failed().build();
        }

        RpResult rpResult = result.getResult();
        // 请求成功&job没有完成 ，则查询job状态
        if (rpResult.isReqSuccess() && !rpResult.isFinished() ) {
            RpResult jobResult = tardisEngineAdapter.getRpJobStatus(tec.getTask().getWorkspaceId(), rpResult.getMaterializationId());
            rpResult.setMaterializationState(jobResult.getMaterializationState());
            rpResult.setFailureInfo(jobResult.getFailureInfo());
            rpResult.setMaterializationState(jobResult.getMaterializationState());
            rpResult.setStartedAt(jobResult.getStartedAt());
            rpResult.setEndedAt(jobResult.getEndedAt());
            rpResult.setPollingTimeCount(rpResult.getPollingTimeCount() + 1);
        }

        return checkAndRetryReflectionResult(tec, result);
    }



    private ExecutionResult checkAndRetryReflectionResult(TaskExecutionContext tec,TardisRpTaskResult result){
        RpResult rpResult = result.getResult();
        TardisParamParser paramParser = new TardisParamParser(tec);
        // job请求完成的情况，可能失败或者成功
        if(rpResult.isFinished()){
            // rp 任务失败，重试次数未达到阈值，重新发起请求。成功 或者 被用户停止的任务不重试
            if((!rpResult.isSuccess()) && (!rpResult.isCanceled())){
                requestAndRetry(paramParser,tec,rpResult);
            }
        }
        // job尚未完成
        else {
            // 请求没有成功被接收，请求重试
            if (!rpResult.isReqSuccess()) {
                requestAndRetry(paramParser,tec,rpResult);
            }
        }

        // The result is evaluated after any resubmission, so a freshly resubmitted job that is not
        // yet finished hangs up again with a new callback.
        return checkAndGetExeResult(result,tec);
    }


    private TardisRpTaskResult getRpTaskResult(TaskExecutionContext tec){
        // Reads back the result that the hang-up branch stored and deserializes it into
        // TardisRpTaskResult.
        TaskInstanceResult result = tec.getTaskInstance().getResult();
        if (Objects.isNull(result)) {
            return null;
        }
        return result.getDataObject(TardisRpTaskResult.class);
    }


    @Override
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        RpResult rpResult = Optional.ofNullable(getRpTaskResult(tec)).map(TardisRpTaskResult::getResult).orElse(null);
        // The engine's materialization state is preferred; when no RpResult is stored on the
        // instance, the scheduler's own status name is logged instead.
        String status = Optional.ofNullable(rpResult).map(RpResult::getMaterializationState).orElse(executionResult.getTaskExeStatus().name());
        Date startTime = Optional.ofNullable(rpResult).map(RpResult::getStartedAt).orElse(null);
        Date endTime = Optional.ofNullable(rpResult).map(RpResult::getEndedAt).orElse(null);
        // Start and end come from the last engine poll, so the duration reflects the engine job
        // rather than the scheduler's timing.
        long duration = DateUtils.secondsBetween(startTime, endTime);
        TaskMatrixLogger.log("rp_execute", tec.getTask().getGuid(), duration, status);

        // 设置nextTaskParam，用于实例化派发
        if (executionResult.getTaskExeStatus()== TaskExeStatus.SUCCESS) {
            // Deliver params are set only on success, so failed or stopped runs pass no parameters
            // downstream.
            tec.setDeliverParams(convertDeliverParam(tec, tec.getParams()));
            TableChangedPartitions tableChangedPartitions = tardisEngineAdapter
                    .latestUpdatedPartitionValues(tec.getTask().getWorkspaceId(), tec.getTask().getGuid());
            if (tableChangedPartitions != null && CollectionUtils.isNotEmpty(tableChangedPartitions.getChangedPartitions())) {
                // The key is the constant followed by the source table path joined with dots, for
                // example ["db","tbl"] gives the suffix "db.tbl". The value is the partitions
                // object converted to JSON.
                tec.getDeliverParams().getCustomParams().put(TardisEngineConstant.RP_LATEST_UPDATE_PARTITION + String.join(".", tableChangedPartitions.getSourceTableFullPath()),
                        (JSONObject) JSONObject.toJSON(tableChangedPartitions));
            }
        }
    }

    private TaskExecutionParam convertDeliverParam(TaskExecutionContext tec, TaskExecutionParam param) {
        return param;
    }


}
