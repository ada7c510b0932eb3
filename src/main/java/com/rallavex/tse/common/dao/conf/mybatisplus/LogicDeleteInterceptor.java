/*
 * Before a statement is prepared, fills the delete time and operator for statements that
 * DeleteSqlSource flagged with isLogicDelete; unflagged statements pass through untouched. The
 * values go in as additional parameters, which MyBatis resolves ahead of the parameter object.
 */
package com.rallavex.tse.common.dao.conf.mybatisplus;

import com.rallavex.tse.common.util.Holder;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.ParameterMapping;

public class LogicDeleteInterceptor implements InnerInterceptor {

    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        InnerInterceptor.super.beforePrepare(sh, connection, transactionTimeout);
        if (sh.getBoundSql().hasAdditionalParameter("isLogicDelete")) {
            List<ParameterMapping> parameterMappings = sh.getBoundSql().getParameterMappings();
            // Values are set only for placeholders present in the SQL. The time is taken when the
            // statement is prepared, not when the delete was requested.
            for (ParameterMapping parameterMapping : parameterMappings) {
                if (parameterMapping.getProperty().equals("gmtDelete")) {
                    sh.getBoundSql().setAdditionalParameter("gmtDelete", new Date());
                }
                if (parameterMapping.getProperty().equals("deleteOperator")) {
                    sh.getBoundSql().setAdditionalParameter("deleteOperator", Holder.getCurrentOperator());
                }
            }
        }
    }
}
