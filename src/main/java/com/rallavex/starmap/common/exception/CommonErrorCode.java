/*
 * Shared error codes; the single constant flags invalid arguments.
 */
package com.rallavex.starmap.common.exception;

public enum CommonErrorCode implements StarmapErrorCode{
  ILLEGAL_ARGUMENTS,
}
