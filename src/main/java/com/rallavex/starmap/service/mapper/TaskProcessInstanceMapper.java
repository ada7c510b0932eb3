/*
 * Declares MyBatis statements for process instance rows keyed by Long id. Besides single-row CRUD
 * it has a paged list and a count that take the same QueryEntity<ProcessInstanceQuery>, so one
 * filter object can feed both a page and its total.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskProcessInstanceDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskProcessInstanceMapper {

    int deleteByPrimaryKey(Long id);

    int insert(TaskProcessInstanceDO record);

    int insertSelective(TaskProcessInstanceDO record);

    TaskProcessInstanceDO selectByPrimaryKey(Long id);

    /**
     * Returns the affected row count that MyBatis reports for the update.
     */
    int updateByPrimaryKeySelective(TaskProcessInstanceDO record);

    /**
     * 根据Query对象查询流程实例列表，带分页
     *
     * @param entity 查询枚举
     * @return 流程实例列表
     */
    List<TaskProcessInstanceDO> pageTaskByQuery(QueryEntity<ProcessInstanceQuery> entity);

    /**
     * 根据Query对象查询流程实例总数
     * @param entity 查询枚举
     * @return 流程实例Count
     */
    int countTaskByQuery(QueryEntity<ProcessInstanceQuery> entity);
}
