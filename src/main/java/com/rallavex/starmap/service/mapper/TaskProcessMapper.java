/*
 * Declares MyBatis statements for task process rows keyed by Long id. Besides single-row CRUD it
 * has a paged list and a count that share one QueryEntity<TaskProcessQuery> shape, so a caller can
 * fill a page and its total from the same filter.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.model.query.TaskProcessQuery;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskProcessDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskProcessMapper {

    TaskProcessDO selectByPrimaryKey(Long id);

    int deleteByPrimaryKey(Long id);

    int insert(TaskProcessDO record);

    int insertSelective(TaskProcessDO record);

    int updateByPrimaryKeySelective(TaskProcessDO record);

    /**
     * 分页查询任务流程列表
     * @param query 查询操作符
     * @return 任务流程列表
     */
    List<TaskProcessDO> pageTaskProcessByQuery(QueryEntity<TaskProcessQuery> query);

    /**
     * 分页查询任务流程列表总数
     * @param entity 查询操作符
     * @return 分页查询任务流程列表总数
     */
    int countTaskProcessByQuery(QueryEntity<TaskProcessQuery> entity);
}
