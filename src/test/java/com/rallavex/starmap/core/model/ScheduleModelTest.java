/*
 * Checks that TaskScheduleType.byValue maps each constant's byte value back to that constant, that
 * 2 resolves to CRON, that an unknown value yields null and that a null argument throws
 * NullPointerException.
 */
package com.rallavex.starmap.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ScheduleModelTest {

  @Test
  void scheduleTypeByValue() {
    for (TaskScheduleType type : TaskScheduleType.values()) {
      assertEquals(type, TaskScheduleType.byValue(type.getValue()));
    }
    assertEquals(TaskScheduleType.CRON, TaskScheduleType.byValue((byte) 2));
    assertNull(TaskScheduleType.byValue((byte) 99));
    assertThrows(NullPointerException.class, () -> TaskScheduleType.byValue(null));
  }
}
