package com.rallavex.tse.common.dao.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/**
 * The two dialect adapters on MySQL-dialect statements: as a MyBatis plugin, and on SQL text.
 */
class Mysql2SqlAdapterTest {

    private final Mysql2PGSqlAdapter pg = new Mysql2PGSqlAdapter();

    private final Mysql2DMSqlAdapter dm = new Mysql2DMSqlAdapter();

    /**
     * A paged select run through MyBatis with the adapter as plugin: the rewritten text reaches the
     * connection and the offset/row-count values stay bound to the right placeholders.
     */
    @Test
    void pluginRewritesPreparedSqlAndKeepsBindingOrder() throws Exception {
        Configuration configuration = new Configuration();
        configuration.addInterceptor(pg);
        List<ParameterMapping> mappings = Arrays.asList(
                new ParameterMapping.Builder(configuration, "tenantId", String.class).build(),
                new ParameterMapping.Builder(configuration, "offset", Integer.class).build(),
                new ParameterMapping.Builder(configuration, "size", Integer.class).build());
        MappedStatement ms = new MappedStatement.Builder(configuration, "ts.page",
                new StaticSqlSource(configuration,
                        "SELECT id, `data` FROM ts_reflection_task WHERE tenant_id = ? ORDER BY id LIMIT ?, ?", mappings),
                SqlCommandType.SELECT).resultMaps(Collections.emptyList()).build();
        Map<String, Object> param = new HashMap<>();
        param.put("tenantId", "t1");
        param.put("offset", 20);
        param.put("size", 10);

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

        assertEquals(Collections.singletonList("SELECT id, \"data\" FROM ts_reflection_task WHERE tenant_id = ? "
                + "ORDER BY id OFFSET ? ROWS FETCH NEXT ? ROWS ONLY"), prepared);
        assertEquals("t1", bound.get(1));
        assertEquals(20, bound.get(2));
        assertEquals(10, bound.get(3));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type.isPrimitive() && type != void.class ? 0 : null;
    }

    @Test
    void selectsWithLimitJoinsAndSubSelects() {
        String sql = "SELECT t.id, r.pre_id FROM sm_task t LEFT JOIN (SELECT pre_id, post_id FROM sm_task_relation LIMIT 5, 10) r "
                + "ON r.post_id = t.id AND FIND_IN_SET(?, t.tags) WHERE t.id IN (SELECT task_id FROM sm_task_instance LIMIT ?, ?) LIMIT 3";
        assertEquals("SELECT t.id, r.pre_id FROM sm_task t LEFT JOIN (SELECT pre_id, post_id FROM sm_task_relation LIMIT 10 OFFSET 5) r "
                + "ON r.post_id = t.id AND (? = ANY(string_to_array(t.tags, ','))) "
                + "WHERE t.id IN (SELECT task_id FROM sm_task_instance OFFSET ? ROWS FETCH NEXT ? ROWS ONLY) LIMIT 3", pg.rewrite(sql));
        assertEquals("SELECT t.id, r.pre_id FROM sm_task t LEFT JOIN (SELECT pre_id, post_id FROM sm_task_relation LIMIT 10 OFFSET 5) r "
                + "ON r.post_id = t.id AND (INSTR(',' || t.tags || ',', ',' || ? || ',') > 0) "
                + "WHERE t.id IN (SELECT task_id FROM sm_task_instance OFFSET ? ROWS FETCH NEXT ? ROWS ONLY) LIMIT 3", dm.rewrite(sql));

        String union = "SELECT id FROM a UNION SELECT id FROM b LIMIT 2, 3";
        assertEquals("SELECT id FROM a UNION SELECT id FROM b LIMIT 3 OFFSET 2", pg.rewrite(union));
    }

    @Test
    void functionsAreRewritten() {
        String hourStat = "SELECT DATE_FORMAT(start_time, '%Y-%m-%d %H:%i:%s') AS hour, count(*) AS task_cnt FROM sm_task_instance "
                + "GROUP BY DATE_FORMAT(start_time, '%Y-%m-%d %H:%i:%s') ORDER BY hour";
        String expected = "SELECT to_char(start_time, 'yyyy-MM-dd HH24:mi:ss') AS hour, count(*) AS task_cnt FROM sm_task_instance "
                + "GROUP BY to_char(start_time, 'yyyy-MM-dd HH24:mi:ss') ORDER BY hour";
        assertEquals(expected, pg.rewrite(hourStat));
        assertEquals(expected, dm.rewrite(hourStat));

        String insert = "INSERT INTO sm_lock (name, owner) VALUES (?, uuid())";
        assertEquals("INSERT INTO sm_lock (name, owner) VALUES (?, gen_random_uuid())", pg.rewrite(insert));

        String concat = "UPDATE sm_task SET guid = CONCAT(?, '-', guid) WHERE id = ?";
        assertEquals("UPDATE sm_task SET guid = CONCAT(?::text, '-', guid) WHERE id = ?", pg.rewrite(concat));
    }

    @Test
    void insertUpdateDeleteAndBackQuotedNames() {
        String insert = "INSERT INTO ts_reflection_task (task_id, `data`) VALUES (?, ?), (?, 'a `b`')";
        assertEquals("INSERT INTO ts_reflection_task (task_id, \"data\") VALUES (?, ?), (?, 'a `b`')", pg.rewrite(insert));
        assertEquals("INSERT INTO ts_reflection_task (task_id, \"DATA\") VALUES (?, ?), (?, 'a `b`')", dm.rewrite(insert));

        String update = "UPDATE ts_reflection_task SET `data` = ?, gmt_update = ? WHERE id = ? AND is_delete = 0";
        assertEquals("UPDATE ts_reflection_task SET \"data\" = ?, gmt_update = ? WHERE id = ? AND is_delete = 0", pg.rewrite(update));

        String delete = "DELETE FROM ts_dataset WHERE id = ? AND FIND_IN_SET(?, tags)";
        assertEquals("DELETE FROM ts_dataset WHERE id = ? AND (? = ANY(string_to_array(tags, ',')))", pg.rewrite(delete));
    }

    /**
     * DM only: the column versions is named version_code there; a selected one keeps its name as alias.
     */
    @Test
    void dmMapsVersionsColumn() {
        assertEquals("SELECT version_code \"versions\" FROM sm_task WHERE version_code = ?",
                dm.rewrite("SELECT versions FROM sm_task WHERE versions = ?"));
        assertEquals("SELECT versions FROM sm_task WHERE versions = ?",
                pg.rewrite("SELECT versions FROM sm_task WHERE versions = ?"));
    }
}
