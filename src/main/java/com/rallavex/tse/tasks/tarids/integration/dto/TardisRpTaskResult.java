/*
 * Serializable wrapper around one RpResult, kept in the task instance result. Lombok generates its
 * accessors.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * RP 任务执行结果，保存在任务实例结果中
 */
@Data
public class TardisRpTaskResult implements Serializable {

    private static final long serialVersionUID = 7906154428917523094L;

    private RpResult result;
}
