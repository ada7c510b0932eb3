/*
 * Hands each message straight to the registered consumer on the caller's thread, so sendMessage
 * returns only after onMessage has finished.
 */
package com.rallavex.starmap.common.message.inmemory;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageConsumer;
import com.rallavex.starmap.common.message.MessageConsumerChannel;

import java.util.Objects;

/**
 * 同步消息通道
 */
public class SyncMessageChannel<T> extends MessageConsumerChannel<T> {
  /**
   * 构造方法
   *
   * @param messageConsumer 消息消费
   */
  public SyncMessageChannel(MessageConsumer<T> messageConsumer) {
    setMessageConsumer(messageConsumer);
  }

  /**
   * 发送消息
   *
   * @param message 消息
   */
  @Override
  public void sendMessage(Message<T> message) {
    // With no consumer set, the message is dropped without error.
    if (Objects.nonNull(getConsumer())) {
      getConsumer()
          .onMessage(message);
    }
  }
}
