/*
 * Process online state, each constant paired with a byte code.
 */
package com.rallavex.starmap.core.model;

public enum TaskProcessStatus {
  OFFLINE((byte) 0),
  ONLINE((byte) 1);

  private byte value;

  TaskProcessStatus(byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }
}
