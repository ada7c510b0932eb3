/*
 * Carries the fields shared by task payloads: identity (id, process, guid, tenant, workspace),
 * strategy, schedule type with its config, plugin config, upstream relations and audit data. Every
 * field is a nullable wrapper or object reference, and scheduleType holds the byte codes defined
 * by TaskScheduleType.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all the fields below.
 */
@Data
public class BaseTaskDTO implements Serializable {

    /**
     * Fixed version id; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4264494425290529282L;

    /**
     * 主键
     */
    private Long id;

    /**
     * 流程ID
     */
    private Long processId;

    /**
     * guid
     */
    private String guid;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 工作空间ID
     */
    private String workspaceId;
    /**
     * 任务策略
     */
    private StrategyConfigDTO strategyConfig;

    /**
     * 调度类型
     * <p>
     * 0：不调度
     * 1：间隔调度
     * 2：定时表达式调度
     * 3：基于事件调度
     * </p>
     */
    private Byte scheduleType;

    /**
     * 调度配置信息
     */
    private ScheduleConfigDTO scheduleConfig;

    /**
     * 插件配置信息
     */
    private PluginConfigDTO pluginConfig;

    /**
     * 上游依赖任务
     */
    private List<TaskRelationDTO> preTaskRelations;

    /**
     * 创建人
     */
    private String createOperator;

    /**
     * 更新人
     */
    private String updateOperator;

    /**
     * 创建时间
     */
    private Date gmtCreate;

    /**
     * 更新时间
     */
    private Date gmtUpdate;

}
