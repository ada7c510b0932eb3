/*
 * Channel for DelayMessage bodies that reuses the common database-table channel and overrides
 * delaySeconds so that each message's hold time comes from its own body.
 */
package com.rallavex.starmap.scheduler.mq;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.service.config.StarmapServiceFactory;

import java.util.Objects;

/**
 * 基于数据库表的延迟消息通道：消息在 delaySeconds 之后才会被拉取
 */
public class MysqlDelayMessageChannel extends MysqlCommonMessageChannel<DelayMessage> {

    /**
     * @param asyncConsume true 时消息交给工作线程池消费，false 时在拉取线程上逐条消费
     */
    public MysqlDelayMessageChannel(String name, boolean asyncConsume, StarmapServiceFactory starmapServiceFactory,
                                    StarmapConfig starmapConfig) {
        // Passes the literal "delay" to the common channel, along with the name and the consume
        // mode.
        super(name, "delay", asyncConsume, starmapServiceFactory, starmapConfig);
    }

    @Override
    protected long delaySeconds(Message<DelayMessage> message) {
        // A message without a body gets 0; a body with delaySeconds 30 gives 30.
        return Objects.isNull(message.getBody()) ? 0L : message.getBody().getDelaySeconds();
    }
}
