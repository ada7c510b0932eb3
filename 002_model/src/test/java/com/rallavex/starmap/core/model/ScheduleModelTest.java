package com.rallavex.starmap.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.utils.JsonUtils;
import java.util.HashSet;
import java.util.Set;
import java.util.function.ToIntFunction;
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

  private static <E extends Enum<E>> void assertDistinct(E[] values, ToIntFunction<E> code) {
    Set<Integer> seen = new HashSet<>();
    for (E value : values) {
      assertTrue(seen.add(code.applyAsInt(value)), "duplicate code at " + value);
    }
  }

  @Test
  void statusCodesAreDistinct() {
    assertDistinct(TaskStatus.values(), TaskStatus::getValue);
    assertDistinct(ProcessInstanceStatus.values(), ProcessInstanceStatus::getValue);
    assertDistinct(TaskQuartzTriggerStatus.values(), TaskQuartzTriggerStatus::getValue);
    assertDistinct(TaskProcessStatus.values(), TaskProcessStatus::getValue);
    assertDistinct(TaskScheduleType.values(), TaskScheduleType::getValue);
  }

  @Test
  void scheduleConfigIsStoredAsJsonOfItsConcreteClass() {
    ScheduleConfig.IntervalConfig interval = new ScheduleConfig.IntervalConfig();
    interval.setIntervalCnt(12);
    interval.setTimeUnit(ScheduleConfig.TimeUnit.HOUR);
    interval.setStartTime(1_700_000_000);
    ScheduleConfig.Config asBase = interval;
    String json = JsonUtils.toString(asBase);
    assertFalse(json.contains("endTime"));
    ScheduleConfig.IntervalConfig back = JsonUtils.toObject(json, ScheduleConfig.IntervalConfig.class);
    assertEquals(interval, back);

    ScheduleConfig.CronConfig cron = new ScheduleConfig.CronConfig();
    cron.setCron("0 0 12 * * ?");
    cron.setPriority(3);
    assertEquals(cron, JsonUtils.toObject(JsonUtils.toString(cron), ScheduleConfig.CronConfig.class));
    assertTrue(cron.toString().contains("0 0 12 * * ?") && cron.toString().contains("priority=3"));

    ScheduleConfig config = new ScheduleConfig();
    config.setScheduleType(TaskScheduleType.INTERVAL);
    config.setConfig(interval);
    assertTrue(config.toString().contains("intervalCnt=12"));
  }

  @Test
  void processStrategyParseDefaultsAndReadsMaps() {
    ProcessStrategy defaults = ProcessStrategy.parse(null);
    assertEquals(ProcessStrategy.FailedStrategy.STOP_ON_FAILED, defaults.getStrategyOnTaskFailed());
    assertEquals(ProcessStrategy.StoppedStrategy.STOP_ON_TASK_STOPPED,
        defaults.getStrategyOnTaskStopped());
    assertNull(defaults.getEnableParallel());

    ProcessStrategy parsed = ProcessStrategy.parse(
        JsonUtils.toObject("{\"enableParallel\":true}", java.util.Map.class));
    assertEquals(Boolean.TRUE, parsed.getEnableParallel());
    assertEquals(ProcessStrategy.FailedStrategy.STOP_ON_FAILED, parsed.getStrategyOnTaskFailed());
  }
}
