/*
 * Gives Spring Boot's database-initialization ordering a bean type to act on: every
 * StarmapScheduler bean is made to depend on the database initializer beans, so those run before
 * it is created.
 */
package com.rallavex.starmap.spring.boot;

import com.rallavex.starmap.scheduler.StarmapScheduler;

import java.util.Collections;
import java.util.Set;

import org.springframework.boot.sql.init.dependency.AbstractBeansOfTypeDependsOnDatabaseInitializationDetector;

/**
 * StarmapScheduler 启动时即访问数据表，需在 spring.sql.init 建表之后创建
 */
public class StarmapDatabaseInitializationDetector extends AbstractBeansOfTypeDependsOnDatabaseInitializationDetector {

    @Override
    protected Set<Class<?>> getDependsOnDatabaseInitializationBeanTypes() {
        return Collections.singleton(StarmapScheduler.class);
    }
}
