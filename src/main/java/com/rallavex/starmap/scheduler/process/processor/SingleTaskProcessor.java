/*
 * Runs one task on demand. process checks that the command names an existing task, records trigger
 * metadata with that task as the only start task and no relations, and publishes a single
 * execution context for it. The task is looked up through the base processor's task service
 * adapter, and the logic that stores the trigger metadata is chosen by the requested process task
 * type.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.scheduler.exception.ExecutionException;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleTaskProcessor extends BaseTaskProcessor implements Processor<TaskParam> {

    private static final Logger log = LoggerFactory.getLogger(SingleTaskProcessor.class);

    @Override
    public ProcessResult process(ProcessContext<TaskParam> processContext) {
        ProcessCommand command = processContext.getCommand();
        TaskParam param = processContext.getParam();
        // A missing param or task id fails with an ExecutionException before any lookup.
        if (Objects.isNull(param) || Objects.isNull(param.getTaskId())) {
            throw new ExecutionException("task id is null");
        }
        Task task = getTaskServiceAdapter().getById(param.getTaskId());
        if (Objects.isNull(task)) {
            throw new ExecutionException("task " + param.getTaskId() + " not exist");
        }
        TaskExecutionParam execParam = new TaskExecutionParam();
        execParam.addParam(command.getId(), param.getParams());
        //storage trigger meta
        BaseLogic logic = getTaskContextFactory().getLogic(param.getProcessTaskType());
        logic.storeTriggerMeta(command.getId(), execParam, CollectionUtils.singletonList(task.getId()),CollectionUtils.emptyList());
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setParams(execParam);
        ctx.setTaskId(param.getTaskId());
        ctx.setTaskType(task.getType());
        ctx.setTask(task);
        ctx.setOperator(command.getOperator());
        // The command id doubles as the process instance id, matching the key used for the
        // execution params above.
        ctx.setProcessInstanceIds(CollectionUtils.singletonList(command.getId()));
        ctx.setProcessTaskType(param.getProcessTaskType());
        super.publish(ctx);
        return new ProcessResult();
    }

    @Override
    public TaskParam parseParam(ProcessCommand command) {
        return JsonUtils.toObject(command.getParams(), TaskParam.class);
    }

}
