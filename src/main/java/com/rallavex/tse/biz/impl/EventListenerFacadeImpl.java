/*
 * Exposes the event listeners held by the trigger listener factory as a Dubbo service. Each call
 * reads the factory's current map and copies every listener's name into a fresh DTO, along with
 * the type, properties, topic and brokers of its properties. It then optionally narrows the list
 * to one type.
 */
package com.rallavex.tse.biz.impl;

import com.rallavex.tse.common.service.facade.EventListenerFacade;
import com.rallavex.tse.common.service.facade.dto.EventListenerDTO;
import com.rallavex.tse.core.service.event.EventListener;
import com.rallavex.tse.core.service.event.TriggerEventListenerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService
public class EventListenerFacadeImpl implements EventListenerFacade {

  @Resource
  private TriggerEventListenerFactory triggerEventListenerFactory;

  @Override
  public List<EventListenerDTO> listByType(String type) {
    // The map keys are never read; each DTO's name comes from the listener object itself.
    Map<String, EventListener> eventListeners = triggerEventListenerFactory.getEventListener();
    List<EventListenerDTO> listeners = new ArrayList<>();
    for (Map.Entry<String, EventListener> entry : eventListeners.entrySet()) {
      EventListenerDTO listener = new EventListenerDTO();
      EventListener el = entry.getValue();
      listener.setName(el.getName());
      listener.setType(el.getProperties().getType());
      listener.setProperties(el.getProperties().getProperties());
      listener.setTopic(el.getProperties().getTopic());
      listener.setBrokers(el.getProperties().getBrokers());
      listeners.add(listener);
    }
    // A null type means no filter, so every listener is returned. Otherwise only DTOs whose type
    // equals the argument exactly are kept.
    if (type == null) {
      return listeners;
    }
    return listeners.stream().filter(l -> l.getType().equals(type)).collect(Collectors.toList());
  }
}
