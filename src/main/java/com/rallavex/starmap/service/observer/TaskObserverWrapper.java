/*
 * Fans task events out to registered observers: each public method wraps one TaskObserver hook in
 * a Consumer, and notify applies it to every observer listing the task type, on the executor fixed
 * at construction or on the caller's thread.
 */
package com.rallavex.starmap.service.observer;

import com.rallavex.starmap.service.observer.event.TaskEvents;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * 按任务类型把任务事件分发给观察者；有线程池时异步执行，否则在调用线程执行
 */
public class TaskObserverWrapper {

    /**
     * Copy-on-write lets observers register while notify iterates; each loop sees the list as it
     * stood when it began.
     */
    private final List<TaskObserver> observers = new CopyOnWriteArrayList<>();

    private final ExecutorService executorService;

    public TaskObserverWrapper() {
        this(null);
    }

    public TaskObserverWrapper(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void registerObserver(TaskObserver taskObserver) {
        observers.add(taskObserver);
    }

    public void onCreate(String taskType, TaskEvents taskEvents) {
        notify(taskType, observer -> observer.onCreate(taskEvents));
    }

    public void onUpdate(String taskType, TaskEvents taskEvents) {
        notify(taskType, observer -> observer.onUpdate(taskEvents));
    }

    public void onDelete(String taskType, TaskEvents taskEvents) {
        notify(taskType, observer -> observer.onDelete(taskEvents));
    }

    private void notify(String taskType, Consumer<TaskObserver> action) {
        for (TaskObserver observer : observers) {
            List<String> types = observer.supportType();
            // A null supportType receives nothing; matching is exact List.contains, so "a" does
            // not match "A".
            if (types == null || !types.contains(taskType)) {
                continue;
            }
            Runnable runnable = () -> action.accept(observer);
            // With a pool each observer gets its own task and its exceptions stay there; inline,
            // one observer's exception skips the remaining observers and reaches the caller.
            if (Objects.nonNull(executorService)) {
                executorService.execute(runnable);
            } else {
                runnable.run();
            }
        }
    }
}
