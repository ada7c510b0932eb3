/*
 * Receives trigger contexts as message bodies and hands each to CommandTrigger unchanged, so a
 * message with neither a task nor a process id is only logged there.
 */
package com.rallavex.starmap.scheduler.trigger.event;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageConsumer;
import com.rallavex.starmap.scheduler.trigger.CommandTrigger;
import com.rallavex.starmap.scheduler.trigger.TriggerContext;

/**
 * 流程事件消费者，把触发上下文交给 CommandTrigger
 */
public class ProcessEventConsumer implements MessageConsumer<TriggerContext> {

    private final CommandTrigger commandTrigger;

    public ProcessEventConsumer(CommandTrigger commandTrigger) {
        this.commandTrigger = commandTrigger;
    }

    @Override
    public void onMessage(Message<TriggerContext> message) {
        commandTrigger.trigger(message.getBody());
    }
}
