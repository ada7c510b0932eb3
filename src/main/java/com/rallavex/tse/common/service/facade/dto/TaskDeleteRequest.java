/*
 * Serializable request carrying a tenant, a workspace, a guid prefix and a list of task ids, with
 * accessors and equals generated by Lombok.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TaskDeleteRequest implements Serializable {

    private static final long serialVersionUID = 6780114564895066020L;

    private String tenantId;

    private String workspaceId;

    /**
     * source guid prefix
     */
    private String guidPrefix;

    private List<Long> taskIds;
}
