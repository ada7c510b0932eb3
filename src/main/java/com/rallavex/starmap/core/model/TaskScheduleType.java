/*
 * Schedule kinds, each with a byte code; byValue maps a code back to its constant.
 */
package com.rallavex.starmap.core.model;

public enum TaskScheduleType {
  NONE((byte) 0),
  INTERVAL((byte) 1),
  CRON((byte) 2),
  EVENT((byte) 3),
  MANUAL((byte) 4);

  private final byte value;

  TaskScheduleType(byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }


  public static TaskScheduleType byValue(Byte value) {
    for (TaskScheduleType taskScheduleType : TaskScheduleType.values()) {
      // The comparison unboxes value, so a null argument throws NullPointerException; an unmatched
      // code falls through to return null.
      if(taskScheduleType.getValue() == value) {
        return taskScheduleType;
      }
    }
    return null;
  }
}
