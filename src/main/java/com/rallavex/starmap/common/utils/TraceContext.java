/*
 * Static access point for trace ids: every static method forwards to the provider held in
 * traceProvider at the moment of the call. The default provider keeps nothing. Code that needs
 * real ids assigns its own provider, and later calls, including message stamping, then use it.
 */
package com.rallavex.starmap.common.utils;

/**
 * 给日志记录的traceId能力。
 */
public class TraceContext {
  public static final String TRACE_ID = "traceId";
  /**
   * 外部可替换此实例提供自己的traceId存取能力
   */
  public static TraceProvider traceProvider = new NoOpTraceProvider();

  /**
   * Trace提供者
   *
   */
  public interface TraceProvider {
    /**
     * 获取traceId
     *
     * @return traceId
     */
    String getTraceId();

    /**
     * 初始化traceId，并设置在上下文中攜帶传递下去
     *
     * @return 新的tracId
     */
    String initTraceId();

    /**
     * 带着上一个请求带来的tracId重新设置新的tracId
     */
    void setTraceId(String traceId);

    /**
     * 清空Trace
     */
    void clear();
  }

  /**
   * Default provider: both getters return an empty string, and setTraceId and clear have no
   * effect.
   */
  private static class NoOpTraceProvider implements TraceProvider {

    @Override
    public String getTraceId() {
      return "";
    }

    @Override
    public String initTraceId() {
      return "";
    }

    @Override
    public void setTraceId(String traceId) {

    }

    @Override
    public void clear() {

    }
  }


  /**
   * 获取traceId
   *
   * @return traceId
   */
  public static String getTraceId() {
    return traceProvider.getTraceId();
  }

  /**
   * 带着上一个请求带来的tracId重新设置新的tracId
   */
  public static void setTraceId(String traceId) {
    traceProvider.setTraceId(traceId);
  }

  /**
   * 清除之前设置的tracId
   */
  public static void clear() {
    traceProvider.clear();
  }

  public static String initTraceId() {
    return traceProvider.initTraceId();
  }
}
