/*
 * Wraps another SqlSource and marks each BoundSql it produces with the isLogicDelete parameter,
 * which LogicDeleteInterceptor checks before preparing the statement.
 */
package com.rallavex.tse.common.dao.conf.mybatisplus;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;

public class DeleteSqlSource implements SqlSource {

    private final SqlSource sqlSource;

    public DeleteSqlSource(SqlSource sqlSource) {
        this.sqlSource = sqlSource;
    }

    @Override
    public BoundSql getBoundSql(Object parameterObject) {
        BoundSql boundSql = sqlSource.getBoundSql(parameterObject);
        boundSql.setAdditionalParameter("isLogicDelete", true);
        return boundSql;
    }
}
