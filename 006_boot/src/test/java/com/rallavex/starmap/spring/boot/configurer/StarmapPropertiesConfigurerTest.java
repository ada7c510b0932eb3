package com.rallavex.starmap.spring.boot.configurer;

import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.spring.boot.StarmapProperties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StarmapPropertiesConfigurerTest {

    @Test
    void copiesOnlyTheSettingsThatAreSet() {
        StarmapProperties properties = new StarmapProperties();
        properties.getTask().setTaskDelaySeconds(5L);
        properties.getTask().setRetryTimes(3);
        properties.getTrigger().setBatchTriggerCount(7);
        properties.getService().setTablePrefix("sm_");
        properties.setQueuePrefix("q_");
        StarmapConfig config = new StarmapConfig();
        StarmapConfig defaults = new StarmapConfig();

        new StarmapPropertiesConfigurer(properties).configure(config);

        assertEquals(5L, config.getTaskProperties().getTaskDelaySeconds());
        assertEquals(3, config.getTaskProperties().getRetryTimes());
        assertEquals(7, config.getTriggerProperties().getBatchTriggerCount());
        assertEquals("sm_", config.getServiceProperties().getTablePrefix());
        assertEquals("q_", config.getQueuePrefix());
        assertEquals(defaults.getTaskProperties().getCallbackTaskDelaySeconds(), config.getTaskProperties().getCallbackTaskDelaySeconds());
        assertEquals(defaults.getTaskProperties().getRetryDelaySecond(), config.getTaskProperties().getRetryDelaySecond());
        assertEquals(defaults.getTriggerProperties().getStartupDelaySeconds(), config.getTriggerProperties().getStartupDelaySeconds());
    }
}
