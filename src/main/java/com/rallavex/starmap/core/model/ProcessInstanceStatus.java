/*
 * Lists the process instance states, each tied to a fixed byte code from 1 to 6, exposed through
 * getValue.
 */
package com.rallavex.starmap.core.model;

public enum ProcessInstanceStatus {
    INIT((byte) 1),
    EXECUTING((byte) 2),
    COMPLETE((byte) 3),
    FAILED((byte) 4),
    PAUSED((byte) 5),
    STOPPED((byte) 6);

    private final byte value;

    ProcessInstanceStatus(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
