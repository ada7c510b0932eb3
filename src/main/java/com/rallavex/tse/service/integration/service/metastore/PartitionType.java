/*
 * Names partition granularities, each paired with a fixed byte code that getValue returns.
 */
package com.rallavex.tse.service.integration.service.metastore;

public enum PartitionType {

  HOUR((byte) 1), DAY((byte) 2), OTHER((byte) 3)
  ;

  private final byte value;

  PartitionType (byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }
}
