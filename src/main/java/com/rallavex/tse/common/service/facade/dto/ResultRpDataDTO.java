/*
 * Extends RpDataDTO with run output for a task: its command, job name, SQL parameter context and
 * user-defined parameters kept as a JSON string.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class ResultRpDataDTO extends RpDataDTO implements Serializable {

    private static final long serialVersionUID = 4299431261754052107L;

    /**
     * 任务命令
     */
    private String taskCommand;

    /**
     * 任务作业名
     */
    private String taskJobName;

    /**
     * sql 参数替换的 {@link ResultRpSqlParamContext}, 使用该数据向sql中注入参数
     */
    private ResultRpSqlParamContext sqlParamContext;

    /**
     * 保存任务运行时的userdefined param context
     */
    private String userDefineParamContextJsonStr;
}
