/*
 * Lets a component receive the StarmapServiceFactory through a setter after construction.
 */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.service.config.StarmapServiceFactory;

/**
 * 需要服务工厂的命令处理器
 */
public interface ServiceFactoryAware {

    void setServiceFactory(StarmapServiceFactory starmapServiceFactory);
}
