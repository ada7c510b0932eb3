/*
 * Spring configuration for MyBatis-Plus. It scans the mapper package, enables annotation-driven
 * transactions and registers CustomSqlInjector as the SQL injector. It also builds the interceptor
 * chain. At most one SQL adapter bean is added, chosen from the configured JDBC driver class: the
 * PostgreSQL and openGauss drivers enable Mysql2PGSqlAdapter, the Dameng driver enables
 * Mysql2DMSqlAdapter, and any other driver enables neither.
 */
package com.rallavex.tse.common.dao.conf;

import com.rallavex.tse.common.dao.conf.mybatisplus.CustomSqlInjector;
import com.rallavex.tse.common.dao.conf.mybatisplus.LogicDeleteInterceptor;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.Objects;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@MapperScan("com.rallavex.tse.common.dao.mapper")
@EnableTransactionManagement
public class OrmConf
{
    private static final Logger log = LoggerFactory.getLogger(OrmConf.class);

    /**
     * 使用自定义的 sql注入器 扩展
     *
     * @return CustomSqlInjector
     */
    @Bean
    public DefaultSqlInjector sqlInjector()
    {
        return new CustomSqlInjector();
    }

    /**
     * 分页、防全表更新删除、逻辑删除插件
     *
     * @return MybatisPlusInterceptor
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor()
    {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // MyBatis-Plus runs inner interceptors in the order they are added, so pagination comes
        // first, then the block-attack check, then LogicDeleteInterceptor. Pagination always uses
        // the MySQL dialect, whatever driver is configured.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        interceptor.addInnerInterceptor(new BlockAttackInnerInterceptor());
        interceptor.addInnerInterceptor(new LogicDeleteInterceptor());
        return interceptor;
    }

    @Bean
    @Conditional(PostgresAdapterCondition.class)
    public Mysql2PGSqlAdapter mysql2PGSqlAdapter()
    {
        log.info("enable {}", Mysql2PGSqlAdapter.class);
        return new Mysql2PGSqlAdapter();
    }

    @Bean
    @Conditional(DamengAdapterCondition.class)
    public Mysql2DMSqlAdapter mysql2DMSqlAdapter()
    {
        log.info("enable {}", Mysql2DMSqlAdapter.class);
        return new Mysql2DMSqlAdapter();
    }

    private static class PostgresAdapterCondition implements Condition
    {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata)
        {
            Environment env = context.getEnvironment();
            // Reads the driver class from the environment; if the property is unset the value is
            // null and this condition does not match.
            String driverClassName = env.getProperty("spring.datasource.driver-class-name");
            return Objects.equals(driverClassName, "org.postgresql.Driver")
                    || Objects.equals(driverClassName, "org.opengauss.Driver");
        }
    }

    private static class DamengAdapterCondition implements Condition
    {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata)
        {
            Environment env = context.getEnvironment();
            String driverClassName = env.getProperty("spring.datasource.driver-class-name");
            // Exact string match only; since both conditions test the same single property, the
            // two adapter beans are never enabled together.
            return Objects.equals(driverClassName, "dm.jdbc.driver.DmDriver");
        }
    }
}
