/*
 * Collects the change events for one task id; addEvent appends a TaskEvent pairing an EventType
 * with arbitrary content, in call order.
 */
package com.rallavex.starmap.service.observer.event;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一个任务的变更事件集合
 */
@Data
public class TaskEvents {

    private final Long taskId;

    /**
     * Final, but the Lombok getter hands out this same list, so callers can modify it.
     */
    private final List<TaskEvent> events = new ArrayList<>();

    public TaskEvents(Long taskId) {
        this.taskId = taskId;
    }

    public void addEvent(EventType type, Object content) {
        events.add(new TaskEvent(type, content));
    }

    public enum EventType {
        ADD_TASK,
        UPDATE_TASK,
        DELETE_TASK
    }

    @Data
    @AllArgsConstructor
    public static class TaskEvent {
        private EventType type;
        /**
         * 事件内容，任务事件为 Task
         */
        private Object content;
    }
}
