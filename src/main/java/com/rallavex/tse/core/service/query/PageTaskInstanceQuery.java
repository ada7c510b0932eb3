/*
 * Extends the starmap task instance query with a list of task ids, which the Condition annotation
 * ties to the task_id column with relation IN. Lombok's equals, hashCode and toString also include
 * the inherited fields.
 */
package com.rallavex.tse.core.service.query;

import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 任务实例查询，增加任务id集合条件
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PageTaskInstanceQuery extends TaskInstanceQuery {

    private static final long serialVersionUID = 6529356117011232475L;

    @Condition(value = "task_id", rel = ConditionRel.IN)
    private List<Long> taskIds;
}
