package com.rallavex.starmap.scheduler.config;

import com.rallavex.starmap.service.config.ServiceProperties;
import com.rallavex.starmap.service.config.TaskProperties;
import com.rallavex.starmap.service.config.TriggerProperties;

import lombok.Data;

/**
 * 调度器配置
 */
@Data
public class StarmapConfig {

    /**
     * 任务配置
     */
    private TaskProperties taskProperties = new TaskProperties();

    /**
     * 服务配置
     */
    private ServiceProperties serviceProperties = new ServiceProperties();

    /**
     * 定时触发配置
     */
    private TriggerProperties triggerProperties = new TriggerProperties();

    /**
     * 队列名前缀
     */
    private String queuePrefix;
}
