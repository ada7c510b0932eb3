/*
 * Trigger states (waiting, executing, misfired, complete, error), each exposing a byte code cast
 * from its int constructor argument.
 */
package com.rallavex.starmap.core.model;

public enum TaskQuartzTriggerStatus {

  /** 等待触发 */
  WAITING(1),
  /** 锁定执行中 */
  EXECUTING(2),
  /** 触发延迟 */
  MISFIRED(3),
  /** 执行完成 */
  COMPLETE(4),
  /** 执行错误 */
  ERROR(5);

  private final byte value;

  TaskQuartzTriggerStatus(int value) {
    this.value = (byte) value;
  }

  public byte getValue() {
    return value;
  }
}
