/*
 * Spring Boot configuration that turns on auto-configuration and scans the dao package for
 * components.
 */
package com.rallavex.tse.common.dao;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

@EnableAutoConfiguration
@ComponentScan({"com.rallavex.tse.common.dao"})
public class DaoMainConf {
}
