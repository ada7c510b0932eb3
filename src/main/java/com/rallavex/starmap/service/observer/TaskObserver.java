/*
 * Callback contract for task change events; TaskObserverWrapper calls a hook only when supportType
 * contains the event's task type.
 */
package com.rallavex.starmap.service.observer;

import com.rallavex.starmap.service.observer.event.TaskEvents;

import java.util.List;

/**
 * 任务变更观察者
 */
public interface TaskObserver {

    /**
     * 关注的任务类型
     */
    List<String> supportType();

    void onCreate(TaskEvents taskEvents);

    void onUpdate(TaskEvents taskEvents);

    void onDelete(TaskEvents taskEvents);
}
