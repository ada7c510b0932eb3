/*
 * Runtime field annotation giving the column a query field filters on and its comparison;
 * QueryEntity reads it by reflection, which needs RUNTIME retention.
 */
package com.rallavex.starmap.service.mybatis.select;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询条件：字段对应的列名及比较关系
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Condition {

    /**
     * 列名
     */
    String value();

    ConditionRel rel() default ConditionRel.EQUAL;
}
