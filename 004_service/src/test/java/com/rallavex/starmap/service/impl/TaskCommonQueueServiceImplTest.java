package com.rallavex.starmap.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.core.model.QueueTriggerMessage;
import com.rallavex.starmap.service.StarmapTestSupport;
import com.rallavex.starmap.service.config.StarmapServiceFactory;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database queue: offer, pre-fetch and pull, commit, reset, timeout sweep, move.
 */
class TaskCommonQueueServiceImplTest {

    @Test
    void queueMessages() throws Exception {
        StarmapServiceFactory factory = StarmapTestSupport.startServiceFactory();
        try {
            TaskCommonQueueServiceImpl queue = (TaskCommonQueueServiceImpl) factory.getTaskCommonQueueService();
            String name = "q-" + UUID.randomUUID();
            queue.offerMessage(name, "m1");
            queue.offerMessage(name, "m2");
            queue.offerMessage(name, "m3");
            queue.offerMessage(name, "later", 3600);
            queue.offerMessage("other-" + name, "x");
            assertEquals(3, queue.selectMessage(name, 10, "ASC").size());
            assertEquals(2, queue.selectMessage(name, 2, "DESC").size());

            // a pull claims at most maxConsumers due messages of its queue; claimed ones are not pulled again
            List<QueueTriggerMessage> first = queue.pullMessage(name, 2);
            assertEquals(2, first.size());
            List<QueueTriggerMessage> rest = queue.pullMessage(name, 10);
            assertEquals(1, rest.size());
            assertTrue(queue.pullMessage(name, 10).isEmpty());

            // commit removes, reset makes a message pullable again
            queue.commitMessage(first.get(0).getId());
            queue.resetMessage(first.get(1).getId());
            List<QueueTriggerMessage> again = queue.pullMessage(name, 10);
            assertEquals(1, again.size());
            assertEquals(first.get(1).getId(), again.get(0).getId());
            assertEquals(first.get(1).getMessage(), again.get(0).getMessage());

            // a message claimed long ago and never committed is reset by the timeout sweep
            new JdbcTemplate(StarmapTestSupport.dataSource()).update(
                    "UPDATE task_common_queue SET fetch_time = ? WHERE id = ?",
                    new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)), rest.get(0).getId());
            assertTrue(queue.resetTimeoutMessages() >= 1);
            assertEquals(rest.get(0).getId(), queue.pullMessage(name, 10).get(0).getId());

            queue.moveMessageToQueue(Collections.singletonList(rest.get(0).getId()), "moved-" + name);
            queue.resetMessage(rest.get(0).getId());
            assertEquals("moved-" + name, queue.pullMessage("moved-" + name, 10).get(0).getName());
        } finally {
            factory.close();
        }
    }
}
