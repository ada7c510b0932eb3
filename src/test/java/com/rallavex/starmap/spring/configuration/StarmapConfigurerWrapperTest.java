package com.rallavex.starmap.spring.configuration;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The configurer wrapper as StarmapConfiguration registers it, in an application that has no configurer of its own.
 */
class StarmapConfigurerWrapperTest {

    @Test
    void wrapperStartsWithoutOtherConfigurers() {
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(StarmapConfigurerWrapper.class)) {
            assertNotNull(context.getBean(StarmapConfigurerWrapper.class));
        }
    }
}
