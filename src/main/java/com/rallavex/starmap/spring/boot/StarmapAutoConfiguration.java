/*
 * Spring Boot auto-configuration that binds starmap.* settings into StarmapProperties, applies
 * EnableStarmap, and exposes a StarmapPropertiesConfigurer built from those bound properties.
 */
package com.rallavex.starmap.spring.boot;

import com.rallavex.starmap.spring.annotation.EnableStarmap;
import com.rallavex.starmap.spring.boot.configurer.StarmapPropertiesConfigurer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active unless starmap.enable is set to something other than true; leaving the property out
 * counts as enabled.
 */
@Configuration
@ConditionalOnProperty(value = "starmap.enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(StarmapProperties.class)
@EnableStarmap
public class StarmapAutoConfiguration {

    @Bean
    public StarmapPropertiesConfigurer starmapPropertiesConfigurer(StarmapProperties starmapProperties) {
        return new StarmapPropertiesConfigurer(starmapProperties);
    }

}
