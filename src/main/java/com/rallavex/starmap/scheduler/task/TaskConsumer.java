/*
 * Message listener that passes each received TaskExecutionContext body straight to
 * StarmapTaskExecutor.execute on the thread that delivered the message.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageConsumer;
import com.rallavex.starmap.core.model.TaskExecutionContext;

public class TaskConsumer implements MessageConsumer<TaskExecutionContext> {

    private final StarmapTaskExecutor starmapTaskExecutor;


    public TaskConsumer(StarmapTaskExecutor starmapTaskExecutor) {
        this.starmapTaskExecutor = starmapTaskExecutor;
    }


    @Override
    public void onMessage(Message<TaskExecutionContext> message) {
        this.starmapTaskExecutor.execute(message.getBody());
    }
}
