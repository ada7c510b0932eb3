/*
 * Maps each parameter definition type to the Java class used for value conversion and generic
 * invocation, and parses a type name without regard to case.
 */
package com.rallavex.tse.core.model.data;

import java.util.Date;

/**
 * 任务参数的定义类型, 对应参数值转换和泛化调用使用的 Java 类型
 */
public enum ParamDefinitionType {
    STRING(String.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    DOUBLE(Double.class),
    BOOLEAN(Boolean.class),
    DATE(Date.class);

    private final Class<?> type;

    ParamDefinitionType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * 按名称(忽略大小写)解析, 未知名称返回 null
     */
    public static ParamDefinitionType parse(String name) {
        // Scans the six constants in order, so "long" gives LONG. Because equalsIgnoreCase is
        // false for null, a null name returns null, as does an unknown name such as "varchar".
        for (ParamDefinitionType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
