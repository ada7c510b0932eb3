/*
 * Gives each schedule type the byte code used for the scheduleType field, from 0 for no schedule
 * to 3 for event-based scheduling.
 */
package com.rallavex.tse.common.service.facade.constant;

public enum TaskScheduleType {

    NONE((byte) 0),
    INTERVAL((byte) 1),
    CRON((byte) 2),
    EVENT((byte) 3);

    private final byte value;

    TaskScheduleType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
