/*
 * Lists the time units an interval schedule can use, and finds one by its exact constant name.
 */
package com.rallavex.tse.common.service.facade.constant;

public enum ScheduleIntervalTimeUnit {
    SECOND,
    HOUR,
    DAY,
    WEEK;

    public static ScheduleIntervalTimeUnit getByName(String name) {
        for (ScheduleIntervalTimeUnit value : ScheduleIntervalTimeUnit.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        // Null, unknown or differently cased names end up here.
        return null;
    }
}
