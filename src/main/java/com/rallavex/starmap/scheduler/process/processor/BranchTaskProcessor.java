/*
 * Starts a branch run from one task. It loads the task, collects every relation that
 * DirectedTaskIterator reports downstream of it, and stores the start task with those relations as
 * trigger metadata through the BaseLogic chosen by process task type. Parameters and metadata are
 * keyed by the command's process instance id. Any failure is thrown as an ExecutionException for
 * ProcessExecutor to record.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.scheduler.exception.ExecutionException;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行任务及其下游分支：分支关系存为触发元数据，只发布该任务本身
 */
public class BranchTaskProcessor extends BaseTaskProcessor implements Processor<TaskParam> {

    private static final Logger log = LoggerFactory.getLogger(BranchTaskProcessor.class);

    @Override
    public ProcessResult process(ProcessContext<TaskParam> processContext) {
        ProcessCommand command = processContext.getCommand();
        TaskParam param = processContext.getParam();
        // Checked before the lookup so that a missing id fails with a clear message, which
        // ProcessExecutor then stores on the instance as the error.
        if (Objects.isNull(param) || Objects.isNull(param.getTaskId())) {
            throw new ExecutionException("branch start task id is null");
        }
        Task task = getTaskServiceAdapter().getById(param.getTaskId());
        if (Objects.isNull(task)) {
            throw new ExecutionException("task " + param.getTaskId() + " not exist");
        }
        // 命令未指定流程任务类型（如调度触发）时取任务自身的
        ProcessTaskType processTaskType = Objects.nonNull(param.getProcessTaskType()) ? param.getProcessTaskType()
                : Optional.ofNullable(task.getStrategyConfig()).map(StrategyConfig::getProcessTaskType).orElse(null);
        TaskExecutionParam execParam = new TaskExecutionParam();
        // Keyed by the process instance id that prepareInstance has already written onto the
        // command.
        execParam.addParam(command.getId(), param.getParams());
        List<Pair<Long, Long>> taskRelList = new ArrayList<>();
        DirectedTaskIterator taskIterator = new DirectedTaskIterator(task.getId(), getTaskServiceAdapter());
        // Each reported relation is recorded as a (pre task, task) pair; for example, relations
        // A→B and B→C become (A,B) and (B,C).
        taskIterator.forEachTaskRelation((preTaskId, taskId) -> {
            taskRelList.add(Pair.of(preTaskId, taskId));
            return true;
        });
        List<Long> startTaskList = new ArrayList<>();
        startTaskList.add(task.getId());
        //storage trigger meta
        BaseLogic logic = getTaskContextFactory().getLogic(processTaskType);
        logic.storeTriggerMeta(command.getId(), execParam, startTaskList, taskRelList);
        // The count is the size of the iterator's getUsedTaskIds.
        log.info("execute branch :{} of task:{}, include task count:{}", command.getId(), task.getId(),
                taskIterator.getUsedTaskIds().size());
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setParams(execParam);
        ctx.setTaskId(task.getId());
        ctx.setTaskType(task.getType());
        ctx.setTask(task);
        ctx.setOperator(command.getOperator());
        // Only this one process instance id is attached to the context.
        ctx.setProcessInstanceIds(CollectionUtils.singletonList(command.getId()));
        ctx.setProcessTaskType(processTaskType);
        super.publish(ctx);
        // Empty result data, so execute writes no result for this instance.
        return new ProcessResult();
    }

    @Override
    public TaskParam parseParam(ProcessCommand command) {
        // If parsing yields null, process rejects it with an ExecutionException.
        return JsonUtils.toObject(command.getParams(), TaskParam.class);
    }
}
