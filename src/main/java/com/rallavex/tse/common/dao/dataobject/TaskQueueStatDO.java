/*
 * Carries a task count per tenant and resource group; it has no table mapping.
 */
package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

import java.io.Serializable;

@Data
public class TaskQueueStatDO implements Serializable {

    private String tenantId;
    private Long resourceGroupId;
    private Integer taskCnt;
}
