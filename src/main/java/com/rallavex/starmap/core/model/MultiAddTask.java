/*
 * Carries one tenant's batch of tasks for bulk addition, with schedule configs and relations
 * grouped in String-keyed lists.
 */
package com.rallavex.starmap.core.model;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 批量添加Task的对象
 */
@Data
public class MultiAddTask {

    private String tenantId;

    private List<Task> tasks;
    private Map<String, List<ScheduleConfig>> scheduleConfigs;
    private Map<String, List<TaskRelation>> taskRelations;
    private Map<String, List<RawTaskRelation>> rawTaskRelation;

    /**
     * Each raw relation links a predecessor guid to a byte relation type.
     */
    @Data
    public static class RawTaskRelation {
        /**
         * 上一个任务的guid
         */
        private String preGuid;

        /**
         * 任务关系
         */
        private Byte   type;
    }
}
