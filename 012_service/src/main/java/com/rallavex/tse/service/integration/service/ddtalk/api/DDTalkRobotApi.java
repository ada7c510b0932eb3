package com.rallavex.tse.service.integration.service.ddtalk.api;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Body;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.dtflys.forest.http.ForestResponse;

@BaseRequest
public interface DDTalkRobotApi {

  /**
   * 机器人地址的默认值, 可由配置 ddtalk.robot.url 覆盖
   */
  String DEFAULT_ROBOT_URL = "https://oapi.dingtalk.com/robot/send";

  /**
   * 机器人消息发送
   */
  @Post(url = "{robotUrl}?access_token={token}", contentType = "application/json")
  ForestResponse<JSONObject> send(@Var("robotUrl") String robotUrl, @Var("token") String token, @Body Message message);
}
