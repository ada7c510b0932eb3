/*
 * Marker interface with no methods, implemented by the error-code enums.
 */
package com.rallavex.starmap.common.exception;

public interface StarmapErrorCode {
}
