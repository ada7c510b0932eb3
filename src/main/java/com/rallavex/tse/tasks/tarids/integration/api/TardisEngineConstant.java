/*
 * Collects the JSON field names, keys and state enums used when reading engine responses and
 * building task parameters for the engine.
 */
package com.rallavex.tse.tasks.tarids.integration.api;

public class TardisEngineConstant {

    public static final String FAILURE_INFO = "failureInfo";

    public static final String STARTED_AT = "startedAt";

    public static final String ENDED_AT = "endedAt";

    public static final String MATERIALIZATION_STATE = "materializationState";

    public static final String MATERIALIZATION_ID = "materializationId";

    public static final String ERROR_MSG = "errorMessage";

    public static final String ERROR_CODE = "errorCode";

    /**
     * Lifecycle states of an RP materialization job, as reported by the engine.
     */
    public enum MaterializationState {
        RUNNING, DONE, FAILED, CANCELED, DEPRECATED, DELETED,
    }

    public static final String SUCCESS = "success";

    public static final String RP_LATEST_UPDATE_PARTITION = "rpLatestUpdatePartition_";

    public static final String SCHEDULE_BIZ_TIMES = "scheduleBizTimes";

    public static final String RP_ID = "rpId";

    public static final String SOURCE_TABLE_CHANGED_PARTITIONS = "sourceTableChangedPartitions";

    /**
     * 状态类别
     * RUNNING 运行中
     * SUCCESS 成功
     * FAILED 失败
     * CANCELED 取消
     */
    public enum ExportTaskRecordState {
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELED
    }

}
