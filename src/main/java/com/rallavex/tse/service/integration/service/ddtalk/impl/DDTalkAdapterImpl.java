/*
 * Sends a DingTalk robot message through the injected HTTP client and only logs failures, so
 * callers get no exception or result when a send fails.
 */
package com.rallavex.tse.service.integration.service.ddtalk.impl;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.service.integration.service.ddtalk.DDTalkAdapter;
import com.rallavex.tse.service.integration.service.ddtalk.api.DDTalkRobotApi;
import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;
import com.dtflys.forest.http.ForestResponse;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DDTalkAdapterImpl implements DDTalkAdapter {

  private static final Logger log = LoggerFactory.getLogger(DDTalkAdapterImpl.class);

  @Resource
  private DDTalkRobotApi talkRobotApi;

  public static final String DD_ERR_CODE_FIELD = "errcode";

  @Override
  public void sendRobotMessage(String token, Message message) {
    // A null message fails fast with IllegalArgumentException before any request is made, while
    // the token is passed on unchecked.
    Assert.notNull(message, "消息体不能为空");
    ForestResponse<JSONObject> response = talkRobotApi.send(token, message);
    if (response.isSuccess()) {
      JSONObject result = response.getResult();
      // An HTTP success can still carry a nonzero errcode in the JSON body; a body reported empty,
      // or an errcode of 0 or absent (getIntValue yields 0), counts as sent.
      if(CollectionUtils.isNotEmpty(result)
          && result.getIntValue(DD_ERR_CODE_FIELD) != 0) {
        log.error("发送钉钉消息失败：{}", result);
      }
    } else {
      // On an HTTP-level failure the whole response is logged instead of the body.
      log.error("发送钉钉消息失败:{}", response);
    }
  }
}
