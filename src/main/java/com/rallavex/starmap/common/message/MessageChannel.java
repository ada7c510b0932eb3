/*
 * Channel contract: lifecycle hooks plus one operation that sends a message.
 */
package com.rallavex.starmap.common.message;

import com.rallavex.starmap.common.concurrent.LifeCycle;

public interface MessageChannel<T> extends LifeCycle {
  /**
   * 发送消息
   *
   * @param message 消息
   */
  void sendMessage(Message<T> message);
}
