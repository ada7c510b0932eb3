/*
 * Deletes tasks in batches for one tenant, optionally narrowed by workspace, guid prefix and task
 * ids. process repeatedly fetches a page of up to 100 matching tasks and deletes them by id until
 * a query returns no records, adding up the deleted counts for logging. The service factory must
 * be injected through setServiceFactory before process runs, and parseParam turns the command JSON
 * into the delete parameters.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.ServiceFactoryAware;
import com.rallavex.starmap.scheduler.process.command.TaskDeleteParam;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.exception.ServiceErrorCode;
import com.rallavex.starmap.service.model.query.TaskQuery;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDeleteProcessor implements Processor<TaskDeleteParam>,ServiceFactoryAware {
    private static final Logger log = LoggerFactory.getLogger(TaskDeleteProcessor.class);

    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public ProcessResult process(ProcessContext<TaskDeleteParam> processContext) {
        Page<Task> pageCond = new Page<>();
        TaskDeleteParam param = processContext.getParam();
        log.info("execute delete task, commandConfig:{}", param);

        // The tenant id is the only filter checked here; the workspace, guid prefix and id filters
        // are passed to the query as given.
        if (Objects.isNull(param.getTenantId())) {
            throw new StarmapRtException(ServiceErrorCode.TASK_PARAM_EMPTY, "delete task must have tenantId");
        }

        pageCond.setSize(100);

        TaskQuery taskQuery = new TaskQuery();
        taskQuery.setTenantId(param.getTenantId());
        taskQuery.setWorkspaceId(param.getWorkspaceId());
        taskQuery.setGuidPrefix(param.getGuidPrefix());
        taskQuery.setIds(param.getTaskIds());
        int totalCnt = 0;
        // The page condition is never advanced, so each pass asks for the same first page again.
        // The loop ends only once the query returns no records, which depends on deleted tasks no
        // longer matching it.
        while (true) {
            Page<Task> taskPage = starmapServiceFactory.getTaskService().pageByQuery(pageCond, taskQuery);
            if (CollectionUtils.isNotEmpty(taskPage.getRecords())) {
                List<Long> taskIds = StreamUtils.toList(taskPage.getRecords(), Task::getId);
                try {
                    // totalCnt adds the count returned for each batch; batches of 100 and then 37
                    // log 100 and then 137.
                    totalCnt += starmapServiceFactory.getTaskService().deleteTaskByIds(taskIds, processContext.getCommand().getOperator());
                    log.info("total deleted task cnt : {}", totalCnt);
                } catch (StarmapException e) {
                    // A checked StarmapException is rethrown as the runtime StarmapRtException
                    // with the same error code and message, which ends the loop.
                    throw new StarmapRtException(e.getErrorCode(), e.getMessage());
                }
            } else {
                break;
            }
        }
        log.info("delete task process over ");
        return new ProcessResult();
    }

    @Override
    public TaskDeleteParam parseParam(ProcessCommand command) {
        return JsonUtils.toObject(command.getParams(), TaskDeleteParam.class);
    }

    @Override
    public void setServiceFactory(StarmapServiceFactory starmapServiceFactory) {
        this.starmapServiceFactory = starmapServiceFactory;
    }

}
