/*
 * Parameter for a DAG run bounded by start and end task ids; DagMultiTaskProcessor rejects it
 * unless paramType is START_END_SUPPORT and both lists are non-empty.
 */
package com.rallavex.starmap.scheduler.process.command;

import com.rallavex.starmap.core.model.ProcessTaskType;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 多任务 DAG 参数
 */
@Data
public class DagMultiTaskParam implements CommandParam {

    private static final long serialVersionUID = -8236542370312425151L;

    private ParamType paramType;

    private ProcessTaskType processTaskType;

    private List<Long> startTaskIds;

    private List<Long> endTaskIds;

    private Map<String, Object> params;

    public enum ParamType {
        /**
         * 由起始任务和结束任务确定 DAG
         */
        START_END_SUPPORT
    }
}
