/*
 * Declares an HTTP client that posts a Message as JSON to the configured robot URL, sending the
 * token as the access_token query parameter and returning the JSON reply.
 */
package com.rallavex.tse.service.integration.service.ddtalk.api;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Body;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.dtflys.forest.http.ForestResponse;

/**
 * With no attributes set, each method must supply its own full URL and content type.
 */
@BaseRequest
public interface DDTalkRobotApi {

  /**
   * 机器人消息发送, 地址取自配置 ddtalk.robot.url
   */
  @Post(url = "#{ddtalk.robot.url}?access_token={token}", contentType = "application/json")
  ForestResponse<JSONObject> send(@Var("token") String token, @Body Message message);
}
