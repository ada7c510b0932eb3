/*
 * Filter object for task process lookups: wrapped in QueryEntity, each non-null field becomes one
 * WHERE condition on its named column, equality for all but ids, which uses IN.
 */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TaskProcessQuery implements Serializable {

    private static final long serialVersionUID = 4122094853532918561L;

    @Condition("id")
    private Long id;

    @Condition(value = "id", rel = ConditionRel.IN)
    private List<Long> ids;

    @Condition("tenant_id")
    private String tenantId;

    @Condition("workspace_id")
    private String workspaceId;

    @Condition("name")
    private String name;

    @Condition("status")
    private Byte status;
}
