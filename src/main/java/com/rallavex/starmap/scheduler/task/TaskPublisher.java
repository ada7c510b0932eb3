/*
 * Sends execution contexts through two producers. publishTask sends the context object itself for
 * immediate handling. The other methods wrap it in a DelayMessage with a JSON body, a delay in
 * seconds and a type: COMPLETE_CHECK for callbacks, DELAY_EXECUTE_TRANSFER for delayed runs and
 * DELAY_EXECUTE_RETRY for retries. Delays come from TaskProperties unless the caller passes one.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.message.MessageProducer;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.mq.DelayMessage;
import com.rallavex.starmap.service.config.TaskProperties;

import java.util.Date;
import java.util.Objects;

/**
 * 任务执行上下文，发布器
 * Sends execution contexts either at once or as typed delay messages with JSON bodies.
 **/
public class TaskPublisher {

    private final MessageProducer<TaskExecutionContext> messageProducer;
    private final MessageProducer<DelayMessage> taskDelayMessageProducer;
    private TaskProperties taskProperties;


    public TaskPublisher(MessageProducer<TaskExecutionContext> messageProducer,
                         MessageProducer<DelayMessage> taskDelayMessageProducer,
                         TaskProperties taskProperties) {
        this.messageProducer = messageProducer;
        this.taskDelayMessageProducer = taskDelayMessageProducer;
        this.taskProperties = taskProperties;
    }

    public void publishTask(TaskExecutionContext tec) {
        // This changes the caller's context, setting its trigger time to now before sending.
        tec.setTriggerTime(new Date());
        this.messageProducer.sendMessage(tec);
    }

    public void publishCallbackTask(TaskExecutionContext tec, Long delaySeconds) {
        DelayMessage delayMessage = new DelayMessage();
        // The callback body carries only the id, parallel number, task id and task instance id,
        // not the whole context.
        TaskExecutionContext tecMessage = new TaskExecutionContext();
        tecMessage.setId(tec.getId());
        tecMessage.setParallelNo(tec.getParallelNo());
        tecMessage.setTaskId(tec.getTaskId());
        tecMessage.setTaskInstanceId(tec.getTaskInstanceId());
        delayMessage.setBody(JsonUtils.toString(tecMessage));
        // A null delay uses the configured callback delay; a delay of 30 is sent as 30.
        delayMessage.setDelaySeconds(Objects.isNull(delaySeconds) ? this.taskProperties.getCallbackTaskDelaySeconds() : delaySeconds);
        delayMessage.setMessageType(DelayMessage.COMPLETE_CHECK);
        this.taskDelayMessageProducer.sendMessage(delayMessage);
    }

    public void publishDelayTask(TaskExecutionContext tec) {
        DelayMessage delayMessage = new DelayMessage();
        // The whole context is serialized, and the delay is the global task delay.
        delayMessage.setBody(JsonUtils.toString(tec));
        delayMessage.setDelaySeconds(this.taskProperties.getTaskDelaySeconds());
        delayMessage.setMessageType(DelayMessage.DELAY_EXECUTE_TRANSFER);
        this.taskDelayMessageProducer.sendMessage(delayMessage);
    }

    public void publishDelayTask(TaskExecutionContext tec, int retrySeconds) {
        DelayMessage delayMessage = new DelayMessage();
        delayMessage.setBody(JsonUtils.toString(tec));
        delayMessage.setDelaySeconds(retrySeconds);
        delayMessage.setMessageType(DelayMessage.DELAY_EXECUTE_TRANSFER);
        this.taskDelayMessageProducer.sendMessage(delayMessage);
    }

    public void publishDelayRetryTask(TaskExecutionContext tec, int retrySeconds) {
        DelayMessage delayMessage = new DelayMessage();
        delayMessage.setBody(JsonUtils.toString(tec));
        delayMessage.setDelaySeconds(retrySeconds);
        // This has the same shape as the two-argument publishDelayTask and differs only in message
        // type.
        delayMessage.setMessageType(DelayMessage.DELAY_EXECUTE_RETRY);
        this.taskDelayMessageProducer.sendMessage(delayMessage);
    }


}
