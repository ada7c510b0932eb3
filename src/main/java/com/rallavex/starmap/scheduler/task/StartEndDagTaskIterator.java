package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.entity.Pair;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.scheduler.exception.ProcessException;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 给定startTask（node list）,endTask（node list）,从任务持久层获取指定任务节点以及其关联任务节点组成的dag
 * The DAG is built once in the constructor; the getters only read the result.
 **/
public class StartEndDagTaskIterator {

    private final List<Long> startTaskIds;
    private final List<Long> endTaskIds;
    private final TaskServiceAdapter taskServiceAdapter;

    private final Set<Long> totalTaskIds = new HashSet<>();
    private final List<Pair<Long, Long>> taskRelList = new ArrayList<>();
    private final Set<Long> usedTaskIdSet = new HashSet<>();

    public StartEndDagTaskIterator(List<Long> startTaskIds, List<Long> endTaskIds, TaskServiceAdapter taskServiceAdapter) {
        this.startTaskIds = startTaskIds;
        this.endTaskIds = endTaskIds;
        this.taskServiceAdapter = taskServiceAdapter;
        buildDag();
    }

    private void buildDag() {
        // Start and end tasks are always in the node set, even when no path joins them.
        totalTaskIds.addAll(this.startTaskIds);
        totalTaskIds.addAll(this.endTaskIds);
        //iteratively build dag graph
        for (Long startTaskId : this.startTaskIds) {
            List<Long> taskPath = new ArrayList<>();
            recursive(startTaskId, taskPath);
        }
        //remove relationship not related
        taskRelList.removeIf(rel -> !totalTaskIds.contains(rel.getFirst()) || !totalTaskIds.contains(rel.getSecond()));
    }

    /**
     * 获得range中实际的起始节点
     * 人工选择的startTaskIds， end节点的前驱节点可能不在其中。需要从endTaskIds中筛选出结果
     */
    public List<Long> actualStartTaskIds() {
        Set<Long> postTaskIds = taskRelList.stream().map(Pair::getSecond).collect(Collectors.toSet());
        // An end task with no kept incoming edge has no predecessor in the range and is a start
        // too. Start [1], end [4, 5] and edges {1->4} give {1, 5}, deduplicated and unordered.
        List<Long> startTaskListFromEndTaskIds = endTaskIds.stream().filter(id -> !postTaskIds.contains(id)).collect(Collectors.toList());
        Set<Long> allTaskIds = new HashSet<>(startTaskIds);
        allTaskIds.addAll(startTaskListFromEndTaskIds);
        return new ArrayList<>(allTaskIds);
    }

    /**
     * 获得所有的任务节点
     */
    public List<Long> listAllTaskIds() {
        return new ArrayList<>(totalTaskIds);
    }

    /**
     * 获得任务节点的关联节点集合
     */
    public List<Pair<Long, Long>> mapTaskRels() {
        // Returns the internal list itself, so changes by the caller alter this iterator's edges.
        return taskRelList;
    }


    private void recursive(Long taskId, List<Long> taskPath) {
        //1. used task
        //2. check cycle
        usedTaskIdSet.add(taskId);
        taskPath.add(taskId);

        //end task 先出后进，不在组合节点之中。
        if (endTaskIds.contains(taskId)) {
            return;
        }

        //get post ids
        //1. post task is end task, take it to result list
        //2. post task is accessed, take it and its pre and post (if exists) to result list.
        //3. else recusive
        List<Long> postIds = taskServiceAdapter.listPostTaskIds(taskId);
        if (CollectionUtils.isNotEmpty(postIds)) {
            for (Long postId : postIds) {
                // Checked before the visited test, so a successor still on the current path always
                // raises a ProcessException.
                if (taskPath.contains(postId)) {
                    throw new ProcessException("task dag branch has a cycle withing id :" + taskPath);
                }
                // Recorded even if the successor never joins the range; the filter in buildDag
                // drops such edges.
                taskRelList.add(Pair.of(taskId, postId));

                if (endTaskIds.contains(postId)) {
                    // Reaching an end task keeps the whole current path.
                    totalTaskIds.addAll(taskPath);
                    totalTaskIds.add(postId);
                    continue;
                }

                if (usedTaskIdSet.contains(postId)) {
                    // Reaching an already walked task keeps the current path only when that task
                    // led to an end task, without walking it again.
                    if (totalTaskIds.contains(postId)) {
                        totalTaskIds.addAll(taskPath);
                    }
                    continue;
                }

                recursive(postId, taskPath);
            }
        }

        taskPath.remove(taskId);
    }

}
