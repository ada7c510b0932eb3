package com.rallavex.tse.biz.impl;

import com.rallavex.tse.common.service.facade.dto.RpcResult;
import com.rallavex.tse.common.util.exception.RallavexException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础 Facade
 *
 */
public abstract class BaseFacade {

  private static final Logger log = LoggerFactory.getLogger(BaseFacade.class);

  /**
   * Turns a call into an RpcResult. RallavexException keeps its own code and message unlogged; any
   * other exception is logged and reported under one fixed generic code.
   */
  public static <T> RpcResult<T> tryCatch(ResultFunction<T> function) {
    try {
      return RpcResult.success(function.get());
    } catch (RallavexException exception) {
      return RpcResult.error(exception.getErrorCode(), exception.getMessage());
    } catch (Exception e) {
      log.error("error", e);
      return RpcResult.error("TSE-001-B-00000");
    }
  }

  @FunctionalInterface
  public interface ResultFunction<T> {
    T get();
  }
}
