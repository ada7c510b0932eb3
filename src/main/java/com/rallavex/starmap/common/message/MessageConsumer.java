package com.rallavex.starmap.common.message;

/**
 * Callback that a channel invokes once for each delivered message.
 */
public interface MessageConsumer<T>{
  /**
   * 处理消息
   *
   * @param message 消息
   */
  void onMessage(Message<T> message);

}
