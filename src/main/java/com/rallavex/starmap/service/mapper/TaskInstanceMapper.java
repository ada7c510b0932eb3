/*
 * Declares MyBatis statements for task instance rows keyed by Long id. Besides single-row CRUD it
 * has a paged list and a count that take the same QueryEntity<TaskInstanceQuery>, so one filter
 * object can feed both a page and its total.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskInstanceDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskInstanceMapper {

    int deleteByPrimaryKey(Long id);

    /**
     * Like the other insert, update and delete methods, this returns the affected row count that
     * MyBatis reports.
     */
    int insert(TaskInstanceDO record);

    int insertSelective(TaskInstanceDO record);

    TaskInstanceDO selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TaskInstanceDO record);

    int updateByPrimaryKey(TaskInstanceDO record);

    /**
     * 根据Query对象查询任务实例列表，带分页
     *
     * @param entity 查询枚举
     * @return 任务实例列表
     */
    List<TaskInstanceDO> pageTaskByQuery(QueryEntity<TaskInstanceQuery> entity);

    /**
     * 根据Query对象查询任务实例总数
     * @param entity 查询枚举
     * @return 任务实例Count
     */
    int countTaskByQuery(QueryEntity<TaskInstanceQuery> entity);
}
