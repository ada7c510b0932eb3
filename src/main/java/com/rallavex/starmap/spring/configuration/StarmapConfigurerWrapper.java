/*
 * Combines any number of StarmapConfigurer instances into one, so the scheduler can be given a
 * single configurer. Each callback is forwarded to every collected configurer in list order, and
 * each of them receives the same argument object. The trace provider is the exception: it comes
 * from the first configurer that returns one. With an empty list the void callbacks do nothing and
 * the trace provider falls back to the interface default.
 */
package com.rallavex.starmap.spring.configuration;

import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.config.StarmapConfigurer;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.starmap.scheduler.task.TaskProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.ibatis.session.Configuration;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starmap配置扩充委托器
 */
public class StarmapConfigurerWrapper implements StarmapConfigurer {
    /**
     * Spring may fill this with the StarmapConfigurer beans of the context; because required is
     * false, the empty list from the initializer is kept when there are none.
     */
    @Autowired(required = false)
    private final List<StarmapConfigurer> starmapConfigurers = new ArrayList<>();

    /**
     * Appends to the end of the list, so this configurer is called after those already present in
     * every callback.
     */
    public void addConfigurer(StarmapConfigurer starmapConfigurer) {
        starmapConfigurers.add(starmapConfigurer);
    }

    @Override
    public void configure(Configuration configuration) {
        starmapConfigurers.forEach(configurer -> configurer.configure(configuration));
    }

    @Override
    public void configure(StarmapConfig starmapConfig) {
        starmapConfigurers.forEach(configurer -> configurer.configure(starmapConfig));
    }

    @Override
    public TraceContext.TraceProvider getTraceContext() {
        for (StarmapConfigurer starmapConfigurer :
                starmapConfigurers) {
            // The first non-null provider wins: if three configurers return null, p1 and p2 in
            // that order, p1 is returned and the third configurer is never asked.
            TraceContext.TraceProvider traceProvider = starmapConfigurer.getTraceContext();
            if (Objects.nonNull(traceProvider)) {
                return traceProvider;
            }
        }
        return StarmapConfigurer.super.getTraceContext();
    }

    @Override
    public void configureTaskInterceptor(StarmapConfigurer.Registry<Interceptor> registry) {
        starmapConfigurers.forEach(configurer -> configurer.configureTaskInterceptor(registry));
    }

    @Override
    public void configureTaskProcessor(StarmapConfigurer.Registry<TaskProcessor> registry) {
        starmapConfigurers.forEach(configurer ->configurer.configureTaskProcessor(registry));
    }

    @Override
    public void configureTaskObserver(StarmapConfigurer.ObserverRegistry registry) {
        starmapConfigurers.forEach(configurer -> configurer.configureTaskObserver(registry));
    }

    @Override
    public void configureMessageChannel(StarmapConfigurer.ComponentRegistry registry) {
        starmapConfigurers.forEach(configurer -> configurer.configureMessageChannel(registry));
    }
}
