/*
 * Carries one SQL statement with its engine and SQL types, the SQL used to fetch base time values,
 * and the time variables the statement references.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class ResultRpSqlParamContext implements Serializable {

    private static final long serialVersionUID = -976574596727362012L;

    /**
     * 引擎类型
     */
    private String   engineType;
    /**
     * SQL
     */
    private String   sql;

    /**
     * 基准时间变量SQL列表
     */
    private List<String> baseTimeParamGetSqlList;

    /**
     * SQL引用的时间变量
     */
    private List<TimeParam> sqlTimeParams;

    /**
     * Sql类型
     */
    private String sqlType;

    /**
     * One time variable used by the SQL: its name, format and instance, all kept as plain strings.
     */
    @Data
    public static class TimeParam implements Serializable {

        private static final long serialVersionUID = -839329468775789927L;

        private String timeParamName;

        private String timeFormat;

        private String timeInstance;
    }
}
