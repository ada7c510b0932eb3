/*
 * Wraps a plain body in a Message stamped with the current time and trace id, then passes it to
 * the synchronous channel. As a result, the consumer runs inside the producer's sendMessage call.
 */
package com.rallavex.starmap.common.message.inmemory;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageChannel;
import com.rallavex.starmap.common.message.MessageProducer;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.starmap.common.utils.TraceContext;

public class SyncMessageProducer<T> implements MessageProducer<T> {
  private SyncMessageChannel<T> messageChannel;

  public SyncMessageProducer(SyncMessageChannel<T> messageChannel) {
    this.messageChannel = messageChannel;
  }

  /**
   * 发送消息
   *
   * @param body 消息体
   */
  @Override
  public void sendMessage(T body) {
    // The timestamp is epoch milliseconds, and the trace id comes from whichever TraceContext
    // provider is installed at send time.
    Message<T> message = new Message<>();
    message.setTimestamp(DateUtils.now()
        .getTime());
    message.setBody(body);
    message.setTraceId(TraceContext.getTraceId());
    // The channel is read through the getter, so a channel set with setMessageChannel is used from
    // the next send on.
    getMessageChannel()
        .sendMessage(message);
  }

  @Override
  public MessageChannel<T> getChannel() {
    return messageChannel;
  }

  public SyncMessageChannel<T> getMessageChannel() {
    return messageChannel;
  }

  public void setMessageChannel(
      SyncMessageChannel<T> messageChannel) {
    this.messageChannel = messageChannel;
  }
}
