package com.rallavex.tse.base.core;

import com.rallavex.starmap.scheduler.config.StarmapConfigurer;
import com.rallavex.tse.common.dao.conf.Mysql2PGSqlAdapter;

import org.apache.ibatis.session.Configuration;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * 启用 Mysql2PGSqlAdapter 时(PostgreSQL 驱动), 把它也加到 starmap 的 MyBatis 配置上, 使 starmap 的 SQL 同样被改写
 */
@Component
public class SqlAdapterStarmapConfigurer implements StarmapConfigurer {

    private final ObjectProvider<Mysql2PGSqlAdapter> mysql2PGSqlAdapter;

    public SqlAdapterStarmapConfigurer(ObjectProvider<Mysql2PGSqlAdapter> mysql2PGSqlAdapter) {
        this.mysql2PGSqlAdapter = mysql2PGSqlAdapter;
    }

    @Override
    public void configure(Configuration configuration) {
        mysql2PGSqlAdapter.ifAvailable(configuration::addInterceptor);
    }
}
