package com.rallavex.starmap.service;

import com.rallavex.starmap.service.config.ServiceProperties;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.config.TaskProperties;
import com.rallavex.starmap.service.observer.TaskObserverWrapper;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Test support: the DataSource named by spring.datasource.url/username/password (defaults: local MariaDB database tse,
 * user tse/tse) with db/mysql/starmap.sql applied once, and a started StarmapServiceFactory on it.
 */
public final class StarmapTestSupport {

    private static DataSource dataSource;

    private StarmapTestSupport() {
    }

    public static synchronized DataSource dataSource() {
        if (dataSource == null) {
            HikariDataSource ds = new HikariDataSource();
            ds.setJdbcUrl(System.getProperty("spring.datasource.url", "jdbc:mariadb://127.0.0.1:3306/tse"));
            ds.setUsername(System.getProperty("spring.datasource.username", "tse"));
            ds.setPassword(System.getProperty("spring.datasource.password", "tse"));
            ds.setMaximumPoolSize(20);
            new ResourceDatabasePopulator(new ClassPathResource("db/mysql/starmap.sql")).execute(ds);
            dataSource = ds;
        }
        return dataSource;
    }

    /**
     * A started factory with default properties and an observer wrapper without executor.
     */
    public static StarmapServiceFactory startServiceFactory() throws Exception {
        StarmapServiceFactory factory = new StarmapServiceFactory(dataSource(), new ServiceProperties(),
                new TaskProperties(), new TaskObserverWrapper());
        factory.start();
        return factory;
    }
}
