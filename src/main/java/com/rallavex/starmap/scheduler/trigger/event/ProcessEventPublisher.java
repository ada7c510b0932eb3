/*
 * Sends a trigger context through the given producer with no checks; its messages carry the same
 * body type that ProcessEventConsumer accepts.
 */
package com.rallavex.starmap.scheduler.trigger.event;

import com.rallavex.starmap.common.message.MessageProducer;
import com.rallavex.starmap.scheduler.trigger.TriggerContext;

/**
 * 流程事件发布器（已弃用，请直接使用 CommandPublisher）
 */
@Deprecated
public class ProcessEventPublisher {

    private final MessageProducer<TriggerContext> messageProducer;

    public ProcessEventPublisher(MessageProducer<TriggerContext> messageProducer) {
        this.messageProducer = messageProducer;
    }

    public void publish(TriggerContext triggerContext) {
        messageProducer.sendMessage(triggerContext);
    }
}
