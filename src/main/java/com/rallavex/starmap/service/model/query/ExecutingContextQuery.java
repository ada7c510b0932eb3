/*
 * Holds the filter for looking up executing contexts. Lombok @Data generates the accessors, and
 * each field's @Condition names the column that the field constrains.
 */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class ExecutingContextQuery implements Serializable {

    @Condition(value = "task_id")
    private Long taskId;

    @Condition(value = "parallel_no")
    private String parallelNo;

    /**
     * Paired with ConditionRel.LT, so this date acts as an upper bound on last_check_time rather
     * than an exact match.
     */
    @Condition(value = "last_check_time", rel = ConditionRel.LT)
    private Date ltLastCheckTime;
}
