/*
 * Boots the Spring application with Feign clients enabled and registers Forest HTTP client
 * interfaces found under the integration service package.
 */
package com.rallavex.tse;

import com.dtflys.forest.springboot.annotation.ForestScan;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Quartz auto-configuration is excluded, so Spring Boot creates no scheduler from its defaults.
 */
@SpringBootApplication(exclude = QuartzAutoConfiguration.class)
@EnableFeignClients
@ForestScan(basePackages = "com.rallavex.tse.service.integration.service")
public class TseApplication {

    public static void main(String[] args) {
        SpringApplication.run(TseApplication.class, args);
    }
}
