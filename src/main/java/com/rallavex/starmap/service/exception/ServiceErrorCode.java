/*
 * Error codes raised by the service layer, each usable wherever a StarmapErrorCode is expected.
 */
package com.rallavex.starmap.service.exception;

import com.rallavex.starmap.common.exception.StarmapErrorCode;

/**
 * 服务层异常码
 */
public enum ServiceErrorCode implements StarmapErrorCode {
    TASK_GUID_DUPLICATED,
    TASK_NOT_EXIST,
    TASK_PARAM_EMPTY,
    TRANSACTION_ERROR,
    SCHE_CONFIG_ERROR,
}
