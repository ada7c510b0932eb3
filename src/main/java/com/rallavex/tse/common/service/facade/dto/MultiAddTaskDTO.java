package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 多任务依赖创建接口
 * <p>1.属于同一个工程的任务同时创建，tenantId 相同</p>
 * <p>2.存在属性引用相互引用关系</p>
 * <p>3.存在相互依赖关系</p>
 *
 */
@Data
public class MultiAddTaskDTO implements Serializable {

    private static final long serialVersionUID = -4401347776060233459L;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 任务列表(自依赖关系已经处理好)
     */
    private List<TaskDTO> tasks;

    /**
     * 未处理的依赖关系
     * key: guid
     * value: preGuid: task guid, type: 依赖类型
     */
    private Map<String, List<RawTaskRelationDTO>> rawTaskRelation;

    /**
     * Static nested class with its own serialVersionUID, so it serializes without an enclosing
     * instance. It points upstream by guid.
     */
    @Data
    public static class RawTaskRelationDTO implements Serializable {

        private static final long serialVersionUID = 5193719271155723671L;

        /**
         * 上游Guid
         */
        private String preGuid;

        /**
         * 依赖类型.
         */
        private Byte type;
    }

}
