package com.rallavex.starmap.common.message;

public interface MessageProducer<T> {
  /**
   * 发送消息
   *
   * @param body 消息体
   */
  void sendMessage(T body);

  /**
   * 获取管道
   *
   * @return 消息通道
   */
  MessageChannel<T> getChannel();

}
