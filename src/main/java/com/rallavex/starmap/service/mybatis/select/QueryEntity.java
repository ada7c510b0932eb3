/*
 * Turns a query object into mapper parameters by reflecting over the fields of its class and
 * superclasses. Each non-null @Condition field becomes an Item of column, relation and value, and
 * a non-null @ConditionSql field's String.valueOf form becomes customSql. Field values are read
 * once in the constructor, so reassigning a query field afterwards changes nothing here. limit
 * adds optional paging.
 */
package com.rallavex.starmap.service.mybatis.select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * Mapper 查询参数：由查询对象上的 @Condition / @ConditionSql 字段生成 WHERE 条件，null 值不参与查询
 */
@Data
public class QueryEntity<T> {

    private final T query;

    private final List<Item> conditions = new ArrayList<>();

    private String customSql;

    private Long offset;

    private Long limit;

    public QueryEntity(T query) {
        this.query = query;
        if (query == null) {
            return;
        }
        // 包含父类字段，子类查询对象同样生效
        for (Class<?> c = query.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Condition condition = field.getAnnotation(Condition.class);
                ConditionSql conditionSql = field.getAnnotation(ConditionSql.class);
                if (condition == null && conditionSql == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(query);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // Only null is skipped: a primitive field is boxed and never null, so an int left
                // at 0 still adds a condition on 0.
                if (Objects.isNull(value)) {
                    continue;
                }
                // A field with both annotations counts only as custom SQL, and among several
                // non-null @ConditionSql fields the last visited, highest in the hierarchy, wins.
                if (conditionSql != null) {
                    customSql = String.valueOf(value);
                } else {
                    conditions.add(new Item(condition.value(), condition.rel(), value));
                }
            }
        }
    }

    /**
     * 分页
     */
    public QueryEntity<T> limit(long offset, long size) {
        this.offset = offset;
        this.limit = size;
        return this;
    }

    /**
     * 单个查询条件
     */
    @Data
    public static class Item {
        private final String column;
        private final ConditionRel rel;
        private final Object value;

        public String getOperator() {
            return rel.getOperator();
        }

        public boolean isInCondition() {
            return rel == ConditionRel.IN;
        }

        public boolean isLikeCondition() {
            return rel == ConditionRel.LIKE;
        }

        /**
         * IN 条件的值为空集合
         */
        public boolean isEmptyIn() {
            // Also true when an IN value is not a Collection, such as an array, so only a
            // non-empty Collection counts as usable.
            return isInCondition() && (!(value instanceof Collection) || ((Collection<?>) value).isEmpty());
        }
    }
}
