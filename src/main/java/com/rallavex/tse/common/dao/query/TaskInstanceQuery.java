/*
 * Filter bean passed to the task statistics queries; Lombok @Data generates its accessors.
 */
package com.rallavex.tse.common.dao.query;

import java.util.Date;

import lombok.Data;

@Data
public class TaskInstanceQuery {

    private Byte status;

    private String tenantId;

    private String workspaceId;

    private Date gteStartTime;

    private Date ltStartTime;
}
