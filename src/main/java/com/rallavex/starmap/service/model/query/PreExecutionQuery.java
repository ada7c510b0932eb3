/*
 * Holds the filter for pre-execution records. Each field carries either @Condition, which names a
 * column and a relation, or @ConditionSql. Lombok @Data supplies the accessors.
 */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import com.rallavex.starmap.service.mybatis.select.ConditionSql;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class PreExecutionQuery {

    @Condition(value = "task_id")
    private Long taskId;

    @Condition(value = "process_id")
    private Long processId;

    /**
     * Targets the same process_id column as processId but with IN over a list, so a caller can
     * filter on one id or on several.
     */
    @Condition(value = "process_id", rel = ConditionRel.IN)
    private List<Long> processIds;

    @Condition(value = "task_id", rel = ConditionRel.IN)
    private List<Long> taskIds;

    @Condition(value = "is_executing")
    private Byte isExecuting;

    @Condition(value = "gmt_create", rel = ConditionRel.LT)
    private Date ltGmtCreate;

    @Condition(value = "process_task_type", rel = ConditionRel.EQUAL)
    private String processTaskType;

    @ConditionSql
    private String customQuerySql;
}
