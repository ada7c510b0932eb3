/*
 * Groups engine constants. JobState has the two values RUNNING and FAILED.
 */
package com.rallavex.tse.service.integration.service.airengine.api;

/**
 * 计算引擎常量
 */
public class AirEngineConstant {

    /**
     * 引擎作业状态，名称与引擎返回的物化状态名一致
     */
    public enum JobState {
        RUNNING,
        FAILED,
    }
}
