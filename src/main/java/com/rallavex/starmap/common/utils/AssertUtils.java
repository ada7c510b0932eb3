/*
 * Argument guards that throw when a check fails. The check methods throw the checked
 * StarmapException, so callers must declare or handle it. The other methods throw the unchecked
 * StarmapRtException, and the message-only ones use ILLEGAL_ARGUMENTS as the code.
 */
package com.rallavex.starmap.common.utils;

import com.rallavex.starmap.common.exception.CommonErrorCode;
import com.rallavex.starmap.common.exception.StarmapErrorCode;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;

import java.util.function.Supplier;

public class AssertUtils {
  /**
   * The supplier is called only on failure, so the exception is built only when it is needed.
   */
  public static void notNull(Object obj, Supplier<RuntimeException> runtimeExceptionSupplier) {
    if (obj == null) {
      throw runtimeExceptionSupplier.get();
    }
  }

  /**
   * The message is added to the exception text after the code, as "CODE:message".
   */
  public static void checkNotNull(Object obj, StarmapErrorCode errorCode, String message)
      throws StarmapException {
    if (obj == null) {
      throw new StarmapException(errorCode, message);
    }
  }

  public static void checkNotNull(Object obj, StarmapErrorCode errorCode) throws StarmapException {
    if (obj == null) {
      throw new StarmapException(errorCode);
    }
  }

  public static void notNull(Object obj, String message) {
    if (obj == null) {
      throw new StarmapRtException(CommonErrorCode.ILLEGAL_ARGUMENTS, message);
    }
  }

  public static void notNull(Object obj, StarmapErrorCode errorCode) {
    if (obj == null) {
      throw new StarmapRtException(errorCode);
    }
  }

  public static void isTrue(boolean flag, String message) {
    if (!flag) {
      throw new StarmapRtException(CommonErrorCode.ILLEGAL_ARGUMENTS, message);
    }
  }

  public static void checkIsTrue(boolean flag, StarmapErrorCode errorCode, String message)
      throws StarmapException {
    if (!flag) {
      throw new StarmapException(errorCode, message);
    }
  }

  /**
   * The check fails on whatever StringUtils.isEmpty reports as empty.
   */
  public static void notEmptyString(String s, String message) {
    if (StringUtils.isEmpty(s)) {
      throw new StarmapRtException(CommonErrorCode.ILLEGAL_ARGUMENTS, message);
    }
  }
}
