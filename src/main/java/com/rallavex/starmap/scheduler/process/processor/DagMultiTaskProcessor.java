/*
 * Starts a DAG run bounded by given start and end tasks. StartEndDagTaskIterator supplies the
 * actual start ids and the relations between them. The BaseLogic for the process task type stores
 * these as trigger metadata under the command's instance id, and every start task still in the
 * list is published with the shared parameters. Start tasks are loaded in one batch and looked up
 * by id while publishing.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.starmap.scheduler.exception.ExecutionException;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.command.DagMultiTaskParam;
import com.rallavex.starmap.scheduler.task.StartEndDagTaskIterator;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行 DAG 中起始任务到结束任务之间的部分：关系存为触发元数据，发布实际的起始任务
 */
public class DagMultiTaskProcessor extends BaseTaskProcessor implements Processor<DagMultiTaskParam> {

    private static final Logger log = LoggerFactory.getLogger(DagMultiTaskProcessor.class);

    @Override
    public ProcessResult process(ProcessContext<DagMultiTaskParam> processContext) {
        ProcessCommand command = processContext.getCommand();
        DagMultiTaskParam param = processContext.getParam();
        // Each of the four conditions throws the same error; for example, START_END_SUPPORT with
        // starts [1] and an empty end list is rejected.
        if (Objects.isNull(param) || param.getParamType() != DagMultiTaskParam.ParamType.START_END_SUPPORT
                || CollectionUtils.isEmpty(param.getStartTaskIds()) || CollectionUtils.isEmpty(param.getEndTaskIds())) {
            throw new ExecutionException("dag multi task need start and end task ids");
        }
        StartEndDagTaskIterator dagIterator = new StartEndDagTaskIterator(param.getStartTaskIds(),
                param.getEndTaskIds(), getTaskServiceAdapter());
        List<Long> startTaskIds = dagIterator.actualStartTaskIds();
        List<Pair<Long, Long>> taskRelList = dagIterator.mapTaskRels();
        // Loaded once for all actual start ids; an id with no row throws below only if it is still
        // in the list after storeTriggerMeta.
        Map<Long, Task> taskMap = StreamUtils.toMap(getTaskServiceAdapter().listByIds(startTaskIds), Task::getId);

        TaskExecutionParam execParam = new TaskExecutionParam();
        // Keyed by the process instance id that prepareInstance wrote onto the command.
        execParam.addParam(command.getId(), param.getParams());
        //storage trigger meta
        BaseLogic logic = getTaskContextFactory().getLogic(param.getProcessTaskType());
        // logic 会从这个副本中去掉在其它起始任务下游的起始任务
        List<Long> startTaskList = new ArrayList<>(startTaskIds);
        // For example, with starts [1, 2] where 2 is downstream of 1, startTaskList is left as [1]
        // while startTaskIds still holds both.
        logic.storeTriggerMeta(command.getId(), execParam, startTaskList, taskRelList);
        // Logs the remaining start ids and the total number of tasks the iterator lists.
        log.info("execute dag :{} start tasks:{}, task count:{}", command.getId(), startTaskList,
                dagIterator.listAllTaskIds().size());
        for (Long startTaskId : startTaskList) {
            Task task = taskMap.get(startTaskId);
            if (Objects.isNull(task)) {
                // Thrown inside the loop, so start tasks earlier in the list have already been
                // published when this fires.
                throw new ExecutionException("task " + startTaskId + " not exist");
            }
            TaskExecutionContext ctx = new TaskExecutionContext();
            ctx.setParams(execParam);
            ctx.setTaskId(startTaskId);
            ctx.setTaskType(task.getType());
            ctx.setTask(task);
            ctx.setOperator(command.getOperator());
            ctx.setProcessInstanceIds(CollectionUtils.singletonList(command.getId()));
            // Unlike BranchTaskProcessor, there is no fallback to the task's strategy config; the
            // command's type is used as given, even when it is null.
            ctx.setProcessTaskType(param.getProcessTaskType());
            super.publish(ctx);
        }
        // Empty result data, so execute writes no result for this instance.
        return new ProcessResult();
    }

    @Override
    public DagMultiTaskParam parseParam(ProcessCommand command) {
        return JsonUtils.toObject(command.getParams(), DagMultiTaskParam.class);
    }
}
