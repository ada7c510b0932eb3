/*
 * Holds the Serializable filter for process-instance lookups. Its @Condition fields name the
 * columns they constrain, gmt_create can be bounded from both sides, and status is matched with IN
 * against a list.
 */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
public class ProcessInstanceQuery implements Serializable {

    private static final long serialVersionUID = -8391368119237163586L;

    @Condition("id")
    private Long id;

    @Condition("process_id")
    private Long processId;

    @Condition("command_type")
    private String commandType;

    @Condition("start_task_id")
    private Long startTaskId;

    /**
     * Together with lteGmtCreate below, this gives gmt_create an inclusive range, since the two
     * use GTE and LTE on the same column.
     */
    @Condition(value = "gmt_create", rel = ConditionRel.GTE)
    private Date gteGmtCreate;

    @Condition(value = "gmt_create", rel = ConditionRel.LTE)
    private Date lteGmtCreate;

    @Condition(value = "status", rel = ConditionRel.IN)
    private List<Byte> inStatus;

}
