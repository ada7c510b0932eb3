/*
 * Holds the Serializable filter for task-instance lookups, with Lombok @Data generating the
 * accessors. Each @Condition field names its column, and gmt_create and start_time each get a GTE
 * and LTE pair for inclusive date ranges.
 */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class TaskInstanceQuery implements Serializable {
    /**
     * The fixed value keeps serialized instances compatible across changes to the class.
     */
    private static final long serialVersionUID = -3073638058465039592L;

    @Condition("id")
    private Long id;

    @Condition("task_id")
    private Long taskId;

    @Condition("process_id")
    private Long processId;

    @Condition(value = "gmt_create", rel = ConditionRel.GTE)
    private Date gteGmtCreate;

    @Condition(value = "gmt_create", rel = ConditionRel.LTE)
    private Date lteGmtCreate;

    @Condition(value = "start_time", rel = ConditionRel.GTE)
    private Date gteStartTime;

    @Condition(value = "start_time", rel = ConditionRel.LTE)
    private Date lteStartTime;

    @Condition(value = "tenant_id", rel = ConditionRel.EQUAL)
    private String tenantId;

    @Condition(value = "status", rel = ConditionRel.EQUAL)
    private Byte status;

    /**
     * Unlike the IN list fields elsewhere, this is a single String compared with EQUAL against
     * process_instance_ids.
     */
    @Condition(value = "process_instance_ids", rel = ConditionRel.EQUAL)
    private String processInstanceIds;

}
