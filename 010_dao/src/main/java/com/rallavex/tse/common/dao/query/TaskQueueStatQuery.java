package com.rallavex.tse.common.dao.query;

import lombok.Data;

import java.util.List;

@Data
public class TaskQueueStatQuery {

    private String tenantId;

    private List<Long> resourceGroupIds;

    private Byte status;
}
