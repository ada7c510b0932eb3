/*
 * Checks the in-memory synchronous messaging path, where a SyncMessageProducer hands a body to its
 * SyncMessageChannel and the channel calls the consumer it was built with. The first test swaps
 * the static TraceContext.traceProvider for a fixed stub so the stamped trace id is predictable.
 * It restores the provider in finally because that field is shared static state. The second test
 * covers a channel with a null consumer, where sending must not throw, and a consumer that throws,
 * whose exception the test expects to reach the sender.
 */
package com.rallavex.starmap.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.inmemory.SyncMessageChannel;
import com.rallavex.starmap.common.message.inmemory.SyncMessageProducer;
import com.rallavex.starmap.common.utils.TraceContext;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MessageAndConcurrencyTest {

  @Test
  void syncProducerDeliversStampedMessageOnCallerThread() {
    // Saved so finally can put the shared provider back; otherwise later code in the same JVM
    // would keep getting trace-1.
    TraceContext.TraceProvider old = TraceContext.traceProvider;
    TraceContext.traceProvider = new TraceContext.TraceProvider() {
      public String getTraceId() {
        return "trace-1";
      }

      public String initTraceId() {
        return "trace-1";
      }

      public void setTraceId(String traceId) {
      }

      public void clear() {
      }
    };
    try {
      List<Message<String>> got = new ArrayList<>();
      List<Thread> threads = new ArrayList<>();
      // Both lists are filled inside the consumer; because delivery is expected to be synchronous,
      // they are complete as soon as sendMessage returns, with no waiting.
      SyncMessageChannel<String> channel = new SyncMessageChannel<>(m -> {
        got.add(m);
        threads.add(Thread.currentThread());
      });
      SyncMessageProducer<String> producer = new SyncMessageProducer<>(channel);
      // Taken before sending so the check below brackets the send: before <= timestamp <= the time
      // read after delivery.
      long before = System.currentTimeMillis();
      producer.sendMessage("hello");

      assertEquals(1, got.size());
      Message<String> m = got.get(0);
      assertEquals("hello", m.getBody());
      assertEquals("trace-1", m.getTraceId());
      assertTrue(m.getTimestamp() >= before && m.getTimestamp() <= System.currentTimeMillis());
      // The same Thread object proves the consumer ran on the caller's thread, not on a worker.
      assertSame(Thread.currentThread(), threads.get(0));
      assertSame(channel, producer.getChannel());
    } finally {
      TraceContext.traceProvider = old;
    }
  }

  @Test
  void syncChannelDropsWithoutConsumerAndPassesConsumerErrors() {
    SyncMessageProducer<String> producer = new SyncMessageProducer<>(new SyncMessageChannel<>(null));
    // No assertion follows: the test passes as long as sending with a null consumer does not
    // throw.
    producer.sendMessage("dropped");

    SyncMessageChannel<String> failing = new SyncMessageChannel<>(m -> {
      throw new IllegalStateException("consumer failed");
    });
    assertThrows(IllegalStateException.class,
        () -> new SyncMessageProducer<>(failing).sendMessage("x"));
  }
}
