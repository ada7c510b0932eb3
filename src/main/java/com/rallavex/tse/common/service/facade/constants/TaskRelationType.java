/*
 * Gives each task dependency kind a fixed byte code, which callers read back through getType.
 */
package com.rallavex.tse.common.service.facade.constants;

/**
 * 任务依赖的类型
 * <p>
 * 1: 强依赖
 */
@Deprecated
public enum TaskRelationType {

    /**
     * 强依赖.
     */
    STRONG_DEPENDENCE((byte) 1),

    /**
     * This semicolon ends the constant list so that the field and constructor can follow.
     */
    ;

    private byte type;

    TaskRelationType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
