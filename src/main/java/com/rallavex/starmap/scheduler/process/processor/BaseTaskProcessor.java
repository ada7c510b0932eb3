/*
 * Shared base for processors that hand tasks on for execution. It holds the scheduler, the
 * task-context producer, the context factory and the task service adapter, all set through setters
 * after construction. publish stamps each context with a trigger time before sending it.
 * Subclasses read the adapter and factory through getters; the producer has no getter, so publish
 * is their only way to send.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.message.MessageProducer;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.TaskContextFactory;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.Date;

/**
 * 发布任务的命令处理器基类，依赖由调度器启动时注入
 */
public abstract class BaseTaskProcessor {

    private StarmapScheduler starmapScheduler;

    private MessageProducer<TaskExecutionContext> messageProducer;

    private TaskContextFactory taskContextFactory;

    private TaskServiceAdapter taskServiceAdapter;

    /**
     * 发布任务执行上下文到任务通道
     */
    protected void publish(TaskExecutionContext tec) {
        // Set at send time, overwriting any earlier trigger time on the context.
        tec.setTriggerTime(new Date());
        // Requires setMessageProducer to have been called first.
        messageProducer.sendMessage(tec);
    }

    public StarmapScheduler getStarmapScheduler() {
        return starmapScheduler;
    }

    public void setStarmapScheduler(StarmapScheduler starmapScheduler) {
        this.starmapScheduler = starmapScheduler;
    }

    public void setMessageProducer(MessageProducer<TaskExecutionContext> messageProducer) {
        this.messageProducer = messageProducer;
    }

    public TaskContextFactory getTaskContextFactory() {
        return taskContextFactory;
    }

    public void setTaskContextFactory(TaskContextFactory taskContextFactory) {
        this.taskContextFactory = taskContextFactory;
    }

    public TaskServiceAdapter getTaskServiceAdapter() {
        return taskServiceAdapter;
    }

    public void setTaskServiceAdapter(TaskServiceAdapter taskServiceAdapter) {
        this.taskServiceAdapter = taskServiceAdapter;
    }
}
