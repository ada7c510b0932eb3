/*
 * Builds one started StarmapScheduler for the Spring context and publishes its parts as beans. The
 * scheduler gets a default StarmapConfig, the StarmapConfigurerWrapper bean and the context's
 * DataSource. Every other bean method here takes that scheduler as a parameter and returns one
 * component from it, so Spring creates those beans only after the scheduler has been started.
 */
package com.rallavex.starmap.spring.configuration;

import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.starmap.scheduler.trigger.event.ProcessEventPublisher;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.quartz.QuartzTriggerScheduler;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;

/**
 * Starmap引入
 */
public class StarmapConfiguration {
    /**
     * Registers the wrapper that the scheduler receives as its single configurer, so every
     * contributing configurer reaches it through this one object.
     */
    @Bean
    private StarmapConfigurerWrapper starmapConfigurerWrapper() {
        return new StarmapConfigurerWrapper();
    }

    /**
     * 注册 StarmapScheduler，用于通过Java编程的方式管理任务
     *
     * @return starmap scheduler
     * @throws Exception 抛出处理异常，例如初始化失败等
     */
    @Bean(destroyMethod = "close")
    public StarmapScheduler starmapScheduler(StarmapConfigurerWrapper starmapConfigurerWrapper, DataSource dataSource) throws Exception {
        StarmapConfig starmapConfig = new StarmapConfig();

        StarmapScheduler scheduler = new StarmapScheduler(starmapConfig);

        // The configurer and the DataSource are both set before start(), so the scheduler already
        // holds them when it starts; at context shutdown Spring calls close() on it, as declared
        // by destroyMethod.
        scheduler.setStarmapConfigurer(starmapConfigurerWrapper);
        scheduler.setDataSource(dataSource);
        scheduler.start();

        return scheduler;
    }

    @Bean
    public StarmapServiceFactory serviceFactory(StarmapScheduler scheduler) {
        return scheduler.getServiceFactory();
    }

    @Bean
    public StarmapTaskExecutor starmapTaskExecutor(StarmapScheduler scheduler) {
        return scheduler.getTaskExecutor();
    }

    @Bean
    public CommandPublisher commandPublisher(StarmapScheduler scheduler) {
        return scheduler.getCommandPublisher();
    }

    @Bean
    public TaskPublisher taskPublisher(StarmapScheduler scheduler) {
        return scheduler.getTaskPublisher();
    }

    /**
     * Marked deprecated but still exposed as a bean, taken from the same started scheduler.
     */
    @Deprecated
    @Bean
    public ProcessEventPublisher processEventPublisher(StarmapScheduler scheduler) {
        return scheduler.getProcessEventPublisher();
    }

    @Bean
    public QuartzTriggerScheduler quartzTriggerScheduler(StarmapScheduler scheduler) {
        return scheduler.getQuartzTriggerScheduler();
    }
}
