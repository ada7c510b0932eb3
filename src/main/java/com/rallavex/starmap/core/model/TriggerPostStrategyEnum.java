/*
 * Field-less constants for continuing after a failure or after a stop.
 */
package com.rallavex.starmap.core.model;

public enum TriggerPostStrategyEnum {

  /** 失败继续 */
  FAILED_CONTINUE,

  /** 暂停继续 */
  STOPPED_CONTINUE,
  ;
}
