package com.rallavex.tse.core.service.event;

/**
 * 触发事件监听器
 */
public interface EventListener {

    /**
     * 监听器名称
     */
    String getName();

    /**
     * 监听器配置
     */
    EventListenerProperties getProperties();
}
