package com.rallavex.tse.core.model;

import lombok.Data;

/**
 * 以guid表示的任务依赖
 */
@Data
public class TaskGuidRelation {

    /**
     * 上游任务guid
     */
    private String preGuid;

    /**
     * 下游任务guid
     */
    private String postGuid;
}
