package com.rallavex.tse.common.dao.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallavex.tse.base.core.SqlAdapterStarmapConfigurer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * The two dialect adapters on statements of the program's mappers: as a MyBatis plugin, and on SQL text.
 */
class Mysql2SqlAdapterTest {

    private final Mysql2PGSqlAdapter pg = new Mysql2PGSqlAdapter();

    private final Mysql2DMSqlAdapter dm = new Mysql2DMSqlAdapter();

    /**
     * TaskMapper.pageTaskByQuery with a guid prefix, paged (columns cut short)
     */
    private static final String PAGE_TASKS = "SELECT id, guid FROM task WHERE is_delete = 0 AND tenant_id = ? "
            + "AND guid LIKE CONCAT(?, '%') ORDER BY id ASC LIMIT ?, ?";

    private static final String PAGE_TASKS_REWRITTEN = "SELECT id, guid FROM task WHERE is_delete = 0 AND tenant_id = ? "
            + "AND guid LIKE CONCAT(?::text, '%') ORDER BY id ASC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

    /**
     * Run through MyBatis with the adapter as plugin: the rewritten text reaches the connection and
     * the offset/row-count values stay bound to the right placeholders.
     */
    @Test
    void pluginRewritesPreparedSqlAndKeepsBindingOrder() throws Exception {
        Configuration configuration = new Configuration();
        configuration.addInterceptor(pg);
        List<ParameterMapping> mappings = Arrays.asList(
                new ParameterMapping.Builder(configuration, "tenantId", String.class).build(),
                new ParameterMapping.Builder(configuration, "guid", String.class).build(),
                new ParameterMapping.Builder(configuration, "offset", Integer.class).build(),
                new ParameterMapping.Builder(configuration, "limit", Integer.class).build());
        MappedStatement ms = new MappedStatement.Builder(configuration, "pageTaskByQuery",
                new StaticSqlSource(configuration, PAGE_TASKS, mappings),
                SqlCommandType.SELECT).resultMaps(Collections.emptyList()).build();
        Map<String, Object> param = new HashMap<>();
        param.put("tenantId", "t1");
        param.put("guid", "g-");
        param.put("offset", 20);
        param.put("limit", 10);

        List<String> prepared = new ArrayList<>();
        Map<Integer, Object> bound = new HashMap<>();
        PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PreparedStatement.class}, (p, m, args) -> {
                    if (m.getName().startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
                        bound.put((Integer) args[0], args[1]);
                    }
                    return defaultValue(m.getReturnType());
                });
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Connection.class}, (p, m, args) -> {
                    if (m.getName().equals("prepareStatement")) {
                        prepared.add((String) args[0]);
                        return ps;
                    }
                    return defaultValue(m.getReturnType());
                });

        StatementHandler handler = configuration.newStatementHandler(null, ms, param, RowBounds.DEFAULT, null,
                ms.getBoundSql(param));
        handler.parameterize(handler.prepare(connection, null));

        assertEquals(Collections.singletonList(PAGE_TASKS_REWRITTEN), prepared);
        assertEquals(Arrays.asList("t1", "g-", 20, 10), Arrays.asList(bound.get(1), bound.get(2), bound.get(3), bound.get(4)));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type.isPrimitive() && type != void.class ? 0 : null;
    }

    @Test
    void rewritesOnSqlText() {
        assertEquals(PAGE_TASKS_REWRITTEN, dm.rewrite(PAGE_TASKS));

        // TaskStatisticsMapper.selectIsolateTask: nothing MySQL-only, left as it is
        String isolated = "SELECT t.id FROM task t WHERE t.type = ? AND t.is_delete = 0 "
                + "AND NOT EXISTS (SELECT 1 FROM task_relation r WHERE r.pre_id = t.id OR r.post_id = t.id)";
        assertEquals(isolated, pg.rewrite(isolated));
        assertEquals(isolated, dm.rewrite(isolated));
    }

    /**
     * The registered adapter (here DM's) is handed to the starmap MyBatis configuration as well.
     */
    @Test
    void registeredAdapterReachesStarmapConfiguration() {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("mysql2DMSqlAdapter", dm);
        Configuration configuration = new Configuration();
        new SqlAdapterStarmapConfigurer(beans.getBeanProvider(AbstractMysqlSqlAdapter.class)).configure(configuration);
        assertEquals(Collections.singletonList(dm), configuration.getInterceptors());
    }
}
