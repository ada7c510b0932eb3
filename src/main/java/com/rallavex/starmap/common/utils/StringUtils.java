package com.rallavex.starmap.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 字符串工具类
 */
public class StringUtils {

  /**
   * null 或 "" 时为 true
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * null、"" 或只含空白时为 true
   */
  public static boolean isBlank(String s) {
    return s == null || s.isBlank();
  }

  /**
   * 非 null 且长度大于 0 时为 true
   */
  public static boolean hasLength(String s) {
    return s != null && !s.isEmpty();
  }

  /**
   * 完整的异常堆栈文本
   */
  public static String stackTraceToString(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
