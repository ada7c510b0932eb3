package com.rallavex.starmap.common.message;

/**
 * 带有<p>{@link MessageConsumer} 属性的消息通道
 */
public abstract class MessageConsumerChannel<T> implements MessageChannel<T> {
  /**
   * May remain null. Each subclass decides what sending does when no consumer is set.
   */
  private MessageConsumer<T> messageConsumer;

  /**
   * 发送消息
   *
   * @param message 消息
   */
  @Override
  public abstract void sendMessage(Message<T> message);


  /**
   * 设置消息消费者
   * @param messageConsumer 消息消费者
   */
  public void setMessageConsumer(MessageConsumer<T> messageConsumer) {
    this.messageConsumer = messageConsumer;
  }

  public MessageConsumer<T> getConsumer() {
    return messageConsumer;
  }
}
