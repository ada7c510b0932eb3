/*
 * Dispatches each delayed message by its type string to one of four actions: a completion check,
 * republishing a task, retrying a task execution, or publishing a process command. The body is a
 * JSON string whose target class depends on the type, so the type is checked before deserializing.
 * Unknown types are logged and the message is dropped without an exception.
 */
package com.rallavex.starmap.scheduler.task.delay;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageConsumer;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.mq.DelayMessage;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 延迟消息消费者：按消息类型回调检查、重新发布、重试任务或发布命令
 */
public class DelayTaskConsumer implements MessageConsumer<DelayMessage> {

    private static final Logger log = LoggerFactory.getLogger(DelayTaskConsumer.class);

    private final StarmapTaskExecutor starmapTaskExecutor;

    private final CommandPublisher commandPublisher;

    private final TaskPublisher taskPublisher;

    public DelayTaskConsumer(StarmapTaskExecutor starmapTaskExecutor, CommandPublisher commandPublisher,
                             TaskPublisher taskPublisher) {
        this.starmapTaskExecutor = starmapTaskExecutor;
        this.commandPublisher = commandPublisher;
        this.taskPublisher = taskPublisher;
    }

    @Override
    public void onMessage(Message<DelayMessage> message) {
        DelayMessage delayMessage = message.getBody();
        String messageType = delayMessage.getMessageType();
        // Only the id of the deserialized context is passed on; the rest of its fields are not
        // used for the completion check.
        if (DelayMessage.COMPLETE_CHECK.equals(messageType)) {
            TaskExecutionContext tec = JsonUtils.toObject(delayMessage.getBody(), TaskExecutionContext.class);
            starmapTaskExecutor.checkComplete(tec.getId());
        } else if (DelayMessage.DELAY_EXECUTE_TRANSFER.equals(messageType)) {
            // A transfer gives the whole deserialized context back to the task publisher, while a
            // retry goes straight to the executor.
            taskPublisher.publishTask(JsonUtils.toObject(delayMessage.getBody(), TaskExecutionContext.class));
        } else if (DelayMessage.DELAY_EXECUTE_RETRY.equals(messageType)) {
            starmapTaskExecutor.retryExecute(JsonUtils.toObject(delayMessage.getBody(), TaskExecutionContext.class));
        } else if (DelayMessage.DELAY_COMMAND.equals(messageType)) {
            commandPublisher.publishCommand(JsonUtils.toObject(delayMessage.getBody(), ProcessCommand.class));
        } else {
            // Nothing is thrown here, so a message with an unrecognized type is consumed and not
            // redelivered by this method.
            log.warn("unknown delay message type:{}", messageType);
        }
    }
}
