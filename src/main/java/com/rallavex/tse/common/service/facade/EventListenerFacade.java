package com.rallavex.tse.common.service.facade;

import com.rallavex.tse.common.service.facade.dto.EventListenerDTO;

import java.util.List;

/**
 * 事件信息
 *
 */
public interface EventListenerFacade {
    /**
     * 根据事件类型查找该事件下的监听器列表.
     *
     * @param eventType  事件类型
     */
    List<EventListenerDTO> listByType(String eventType);
}
