/*
 * Optional start and close hooks, both doing nothing by default.
 */
package com.rallavex.starmap.common.concurrent;

public interface LifeCycle {
  default void start() throws Exception {
  }

  default void close() throws Exception {
  }
}
