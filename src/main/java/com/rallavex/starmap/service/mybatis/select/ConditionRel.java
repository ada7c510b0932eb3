/*
 * Comparison relations available to @Condition, each holding the SQL operator text that
 * QueryEntity.Item returns from getOperator.
 */
package com.rallavex.starmap.service.mybatis.select;

/**
 * 查询条件比较关系
 */
public enum ConditionRel {
    EQUAL("="),
    GT(">"),
    GTE(">="),
    LT("<"),
    LTE("<="),
    IN("IN"),
    LIKE("LIKE");

    private final String operator;

    ConditionRel(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}
