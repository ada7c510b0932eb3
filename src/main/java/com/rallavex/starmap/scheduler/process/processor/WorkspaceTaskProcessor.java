/*
 * Starts every root task of a workspace in one run. process loads the root tasks and walks the
 * downstream relations from each root with a DirectedTaskIterator, collecting the relation pairs
 * and the visited task ids. It stores these as trigger metadata together with the list of roots.
 * It then publishes one execution context per root, and all of them share the command id as
 * process instance id and the same parameter object. A task already visited from an earlier root
 * stops further walking, so shared subtrees are not walked twice.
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
import com.rallavex.starmap.scheduler.process.command.WorkSpaceTaskParam;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceTaskProcessor extends BaseTaskProcessor implements Processor<WorkSpaceTaskParam> {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceTaskProcessor.class);

    @Override
    public ProcessResult process(ProcessContext<WorkSpaceTaskParam> processContext) {
        ProcessCommand command = processContext.getCommand();
        WorkSpaceTaskParam param = processContext.getParam();
        if (Objects.isNull(param) || Objects.isNull(param.getWorkspaceId())) {
            throw new ExecutionException("branch start workspace id is null");
        }
        String workspaceId = param.getWorkspaceId();
        //查询出来的是工作空间下的所有根任务，有的工作空间有多颗树，有的树是另一颗树的子树，某个子树如果和其他的树交错了，那么这颗树需要避免重复来跑
        List<Task> tasks = getTaskServiceAdapter().listWorkspaceRootTask(workspaceId);
        Map<Long, Task> taskIdMap = StreamUtils.toMap(tasks, Task::getId);
        TaskExecutionParam execParam = new TaskExecutionParam();
        execParam.addParam(command.getId(), param.getParams());
        List<Pair<Long, Long>> taskRelList = new ArrayList<>();
        Set<Long> usedTaskIds = new HashSet<>();
        List<Long> startTaskList = new ArrayList<>();
        //遍历起始任务，避免上下游交叉
        for (Long startTaskId : taskIdMap.keySet()) {
            //查找到下游任务节点，避免重复遍历
            startTaskList.add(startTaskId);
            DirectedTaskIterator taskIterator = new DirectedTaskIterator(startTaskId, super.getTaskServiceAdapter());
            // The callback records every edge first and then returns false when the downstream
            // task was visited from an earlier root, telling the iterator to stop walking past it;
            // the edge into the shared task is still kept.
            taskIterator.forEachTaskRelation((preTaskId, taskId) -> {
                taskRelList.add(Pair.of(preTaskId, taskId));
                //如果后面的节点重复了，则停止遍历
                if (usedTaskIds.contains(taskId)) {
                    return false;
                }
                return true;
            });
            // Visited ids are merged only after a root's walk ends, so the check above sees only
            // tasks from earlier roots. If roots 1 and 2 both lead to task 5, the second walk
            // records its edge into 5 and stops there.
            usedTaskIds.addAll(taskIterator.getUsedTaskIds());
        }
        //storage trigger meta
        BaseLogic logic = getTaskContextFactory().getLogic(param.getProcessTaskType());
        // The relation list handed to the trigger metadata is the full set of edges gathered from
        // all roots, including the edges into shared tasks.
        logic.storeTriggerMeta(command.getId(), execParam, startTaskList, taskRelList);
        log.info("execute workspace :{} tasks:{}, current process include task count:{}", command.getId(), startTaskList,usedTaskIds.size());
        for (Long startTaskId : startTaskList) {
            TaskExecutionContext ctx = new TaskExecutionContext();
            ctx.setParams(execParam);
            ctx.setTaskId(startTaskId);
            // Start ids come from the map's own keys, so this lookup finds a task for each one.
            Task task = taskIdMap.get(startTaskId);
            ctx.setTaskType(task.getType());
            ctx.setTask(task);
            ctx.setOperator(command.getOperator());
            ctx.setProcessInstanceIds(CollectionUtils.singletonList(command.getId()));
            ctx.setProcessTaskType(param.getProcessTaskType());
            super.publish(ctx);
        }
        return new ProcessResult();
    }

    @Override
    public WorkSpaceTaskParam parseParam(ProcessCommand command) {
        return JsonUtils.toObject(command.getParams(), WorkSpaceTaskParam.class);
    }

}
