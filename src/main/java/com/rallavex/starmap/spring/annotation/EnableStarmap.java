package com.rallavex.starmap.spring.annotation;

import com.rallavex.starmap.spring.configuration.StarmapConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * 标记注解，用于启用Starmap
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
@Import({StarmapConfiguration.class})
public @interface EnableStarmap {
}
