/*
 * Walks the task graph depth first from one start task, fetching each task's successors from
 * TaskServiceAdapter as it goes. forEachTask calls its action once per task and
 * forEachTaskRelation once per edge. Both share one usedTaskIds set that is kept between walks, so
 * a second walk on the same instance skips tasks already visited unless reset is called first.
 * With checkCycle on, which the two-argument constructor selects, reaching a task already on the
 * current path throws ProcessException.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.scheduler.exception.ProcessException;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class DirectedTaskIterator {
    private final Long startTaskId;
    private final TaskServiceAdapter taskServiceAdapter;
    /**
     * Every task visited by any walk on this instance; getUsedTaskIds returns this live set, not a
     * copy.
     */
    private final Set<Long> usedTaskIds = new HashSet<>();
    private boolean checkCycle;

    public Set<Long> getUsedTaskIds() {
        return usedTaskIds;
    }

    public DirectedTaskIterator(Long startTaskId, TaskServiceAdapter taskServiceAdapter) {
        this(startTaskId, taskServiceAdapter, true);
    }

    public DirectedTaskIterator(Long startTaskId, TaskServiceAdapter taskServiceAdapter, boolean checkCycle) {
        this.startTaskId = startTaskId;
        this.taskServiceAdapter = taskServiceAdapter;
        this.checkCycle = checkCycle;
    }

    public void forEachTask(Function<Long, Boolean> taskAction) {
        List<Long> taskPath = new ArrayList<>();
        recursive(startTaskId, taskAction, taskPath);
    }

    public void forEachTaskRelation(BiFunction<Long, Long, Boolean> taskAction) {
        List<Long> taskPath = new ArrayList<>();
        recursive(startTaskId, taskAction, taskPath);
    }

    private void recursive(Long taskId, Function<Long, Boolean> taskAction, List<Long> taskPath) {
        // The action runs before the task is marked as used. A result other than true, including
        // null, stops descent into its successors, but the task is still recorded as used.
        Boolean isContinue = taskAction.apply(taskId);
        usedTaskIds.add(taskId);
        taskPath.add(taskId);
        if (Objects.equals(isContinue, true)) {
            List<Long> postIds = taskServiceAdapter.listPostTaskIds(taskId);
            if (!CollectionUtils.isEmpty(postIds)) {
                for (Long postId : postIds) {
                    // A task on the current path is also visited, so the path is checked first.
                    if (taskPath.contains(postId) && checkCycle) {
                        throw new ProcessException("task dag branch has a cycle withing id :" + taskPath);
                    }
                    // With checkCycle off, a task on the current path is also in usedTaskIds, so
                    // this skip is what keeps a cycle from recursing forever.
                    if (usedTaskIds.contains(postId)) {
                        continue;
                    }
                    recursive(postId, taskAction, taskPath);
                }
            }
        }

        // taskId is a Long, so this removes the element rather than an index, backtracking the
        // path for sibling branches.
        taskPath.remove(taskId);
    }

    /**
     * The action is called for every edge, including edges into visited tasks, before the cycle
     * and visited checks; its result only decides whether to descend.
     */
    private void recursive(Long taskId, BiFunction<Long, Long, Boolean> taskAction, List<Long> taskPath) {
        usedTaskIds.add(taskId);
        taskPath.add(taskId);
        List<Long> postIds = taskServiceAdapter.listPostTaskIds(taskId);
        if (CollectionUtils.isEmpty(postIds)) {
            // The early return has to pop the path too, or a leaf would stay on it and trigger
            // false cycle errors.
            taskPath.remove(taskId);
            return;
        }

        for (Long postId : postIds) {
            Boolean isContinue = taskAction.apply(taskId, postId);
            if (taskPath.contains(postId) && checkCycle) {
                throw new ProcessException("task dag branch has a cycle withing id :" + taskPath);
            }
            if (usedTaskIds.contains(postId)) {
                continue;
            }
            if (Objects.equals(isContinue, true)) {
                recursive(postId, taskAction, taskPath);
            }
        }

        taskPath.remove(taskId);
    }

    public void reset() {
        usedTaskIds.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears the shared visited set before the object is reclaimed.
        reset();
        super.finalize();
    }
}
