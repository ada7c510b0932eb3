/*
 * Extends the starmap task query with a list of guids, which the Condition annotation ties to the
 * guid column with relation IN. Lombok's equals, hashCode and toString also include the inherited
 * fields.
 */
package com.rallavex.tse.core.service.query;

import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 任务查询，增加guid集合条件
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PageTaskQuery extends TaskQuery {

    private static final long serialVersionUID = -1837474370326413541L;

    @Condition(value = "guid", rel = ConditionRel.IN)
    private List<String> guids;
}
