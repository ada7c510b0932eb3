package com.rallavex.starmap.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 字符串工具类
 */
public class StringUtils {

  /**
   * True for null or "".
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * True for null, "" or whitespace only.
   */
  public static boolean isBlank(String s) {
    return s == null || s.isBlank();
  }

  /**
   * True for a non-null string of length greater than 0.
   */
  public static boolean hasLength(String s) {
    return s != null && !s.isEmpty();
  }

  /**
   * The full stack trace as text.
   */
  public static String stackTraceToString(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
