/*
 * Checks a fixed graph of ids for cycles and answers start and successor queries about it. The
 * graph comes in as a map from each id to its predecessors. The constructor inverts that map into
 * postIdMap, then walks depth first from every start id, throwing ProcessException when a
 * successor is already on the current branch. getStart and getPostIds only read the two maps, and
 * postIdMap is complete once construction returns.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.scheduler.exception.ProcessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class DAGIterator {
    private List<Long> ids;
    private Map<Long, List<Long>> preIdMap;
    private Map<Long, List<Long>> postIdMap;

    public DAGIterator(List<Long> ids, Map<Long, List<Long>> preIdMap) {
        this.ids = ids;
        this.preIdMap = preIdMap;
        this.postIdMap = new HashMap<>();
        checkDag();
    }

    private void checkDag() {
        AssertUtils.notNull(ids, "dag must contains some items");
        AssertUtils.notNull(preIdMap, "dag must contains some items");

        for (Map.Entry<Long, List<Long>> preIdsEntry : preIdMap.entrySet()) {
            for (Long preId : preIdsEntry.getValue()) {
                // Each predecessor entry becomes a successor edge; for example preIdMap {3:[1,2]}
                // yields postIdMap {1:[3], 2:[3]}.
                List<Long> postIds = postIdMap.computeIfAbsent(preId, id -> new ArrayList<>());
                postIds.add(preIdsEntry.getKey());
            }
        }

        List<Long> startIds = getStart();
        List<Long> usedIds = new ArrayList<>();
        for (Long startId : startIds) {
            // The action always returns true, so every successor is descended into. usedIds is
            // shared across all starts, so a node reached from an earlier start is not walked
            // again, while each start gets a fresh path list.
            recursive(startId, (pre, post) -> true, new ArrayList<>(), usedIds);
        }
    }

    /**
     * taskPath holds the ids on the branch being walked and usedIds every id visited so far.
     * taskAction runs for each edge before the checks, and its result only decides whether to
     * descend.
     */
    private void recursive(Long id, BiFunction<Long, Long, Boolean> taskAction, List<Long> taskPath, List<Long> usedIds) {
        usedIds.add(id);
        taskPath.add(id);
        List<Long> postIds = postIdMap.get(id);
        if (CollectionUtils.isNotEmpty(postIds)) {
            for (Long postId : postIds) {
                Boolean isContinue = taskAction.apply(id, postId);
                // A node on the current path is also visited, so the path is checked first.
                if (taskPath.contains(postId)) {
                    throw new ProcessException(String.format("dag branch has a cycle withing id [%s] - id [%s]:", id, postId));
                }
                if (usedIds.contains(postId)) {
                    continue;
                }

                if (Objects.equals(isContinue, true)) {
                    recursive(postId, taskAction, taskPath, usedIds);
                }
            }
        }

        // Because id is a Long, this calls List.remove(Object) and drops the id itself, not an
        // index. That backtracks the path so sibling branches do not see it as a cycle.
        taskPath.remove(id);
    }

    /**
     * get start task list from ids
     */
    public List<Long> getStart() {
        // Only ids with no key in preIdMap count as starts, so an id mapped to an empty list is
        // not a start.
        return ids.stream().filter(id -> !preIdMap.containsKey(id)).collect(Collectors.toList());
    }

    /**
     * get post id list from id
     */
    public List<Long> getPostIds(Long id) {
        // Returns null for an id with no successors.
        return postIdMap.get(id);
    }
}
