/*
 * Asks for a complement run within one tenant, bounded by start RPs with their parameters and by a
 * list of end RP IDs.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 数据生产入口
 */
@Data
public class RpTaskComplementRequest implements Serializable {

    private static final long serialVersionUID = 271281578630718474L;

    /**
     * 租户id
     */
    private String                tenantId;
    /**
     * 起点RP列表
     */
    private List<RpComplementParam> startRPs;
    /**
     * 终点RP列表
     */
    private List<String> endRPIds;
}
