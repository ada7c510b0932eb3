/*
 * Binds the tse.event.listeners map from Spring configuration, keyed by listener name. It turns
 * each entry into an EventListener that carries that name and its bound properties.
 */
package com.rallavex.tse.core.service.event;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 按配置 tse.event.listeners 构建的事件监听器，key为监听器名称
 */
@Component
@ConfigurationProperties(prefix = "tse.event")
public class TriggerEventListenerFactory {

    private Map<String, EventListenerProperties> listeners = new LinkedHashMap<>();

    public Map<String, EventListenerProperties> getListeners() {
        return listeners;
    }

    public void setListeners(Map<String, EventListenerProperties> listeners) {
        this.listeners = listeners;
    }

    /**
     * Builds a new LinkedHashMap on every call, so entries follow the iteration order of the bound
     * map and callers never share the returned map.
     */
    public Map<String, EventListener> getEventListener() {
        Map<String, EventListener> eventListeners = new LinkedHashMap<>();
        listeners.forEach((name, properties) -> eventListeners.put(name, new ConfiguredEventListener(name, properties)));
        return eventListeners;
    }

    /**
     * Fixed pairing of a listener name with its properties. The properties object is the same
     * instance held in the bound map.
     */
    private static class ConfiguredEventListener implements EventListener {

        private final String name;

        private final EventListenerProperties properties;

        ConfiguredEventListener(String name, EventListenerProperties properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public EventListenerProperties getProperties() {
            return properties;
        }
    }
}
