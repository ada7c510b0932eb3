package com.rallavex.tse.core.service.event;

import java.util.Map;

import lombok.Data;

/**
 * 监听器配置，取自 tse.event.listeners.&lt;name&gt;.*
 */
@Data
public class EventListenerProperties {

    /**
     * 事件类型
     */
    private String type;

    /**
     * 消息主题
     */
    private String topic;

    /**
     * 消息服务地址
     */
    private String brokers;

    /**
     * 其他配置
     */
    private Map<String, String> properties;
}
