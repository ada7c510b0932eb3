/*
 * Sends process commands down one of two paths: directly through the command producer, or
 * serialized to JSON inside a DelayMessage that goes through the delay producer. Callers pick the
 * path; the publisher holds no state beyond the two producers.
 */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.common.message.MessageProducer;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.scheduler.mq.DelayMessage;

/**
 * 命令发布器
 */
public class CommandPublisher {

    private final MessageProducer<ProcessCommand> processCommandProducer;

    private final MessageProducer<DelayMessage> delayMessageProducer;

    public CommandPublisher(MessageProducer<ProcessCommand> processCommandProducer,
                            MessageProducer<DelayMessage> delayMessageProducer) {
        this.processCommandProducer = processCommandProducer;
        this.delayMessageProducer = delayMessageProducer;
    }

    /**
     * 发布命令
     */
    public void publishCommand(ProcessCommand command) {
        processCommandProducer.sendMessage(command);
    }

    /**
     * 延迟 delaySeconds 秒后发布命令
     */
    public void publishDelayCommand(ProcessCommand command, Long delaySeconds) {
        DelayMessage delayMessage = new DelayMessage();
        delayMessage.setBody(JsonUtils.toString(command));
        // A null delay is stored as 0 seconds.
        delayMessage.setDelaySeconds(delaySeconds == null ? 0L : delaySeconds);
        // The DELAY_COMMAND type marks the body as a JSON-serialized ProcessCommand.
        delayMessage.setMessageType(DelayMessage.DELAY_COMMAND);
        delayMessageProducer.sendMessage(delayMessage);
    }
}
