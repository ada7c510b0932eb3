/*
 * Declares sending a DingTalk robot message, addressed by a token.
 */
package com.rallavex.tse.service.integration.service.ddtalk;

import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;

public interface DDTalkAdapter {

  /**
   * 发送钉钉机器人消息
   */
  void sendRobotMessage(String token, Message message);
}
