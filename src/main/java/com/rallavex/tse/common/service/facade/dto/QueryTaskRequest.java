/*
 * Serializable request for looking up tasks within a tenant by lists of numeric ids or string
 * guids.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class QueryTaskRequest implements Serializable {

    /**
     * A fixed value keeps serialized forms compatible across recompiles.
     */
    private static final long serialVersionUID = -8233331051099752422L;

    /**
     * 租户id
     */
    private String tenantId;

    /**
     * 任务id集合
     */
    private List<Long> ids;

    /**
     * 任务guid集合
     */
    private List<String> guids;
}
