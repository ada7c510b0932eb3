/*
 * Declares MyBatis statements for execution context rows: single-row CRUD by String id, plus a
 * filtered list driven by a QueryEntity wrapping an ExecutingContextQuery.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.model.query.ExecutingContextQuery;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskExecutionContextDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskExecutionContextMapper {
    /**
     * Keys here are Strings, unlike the Long ids used by the instance, process and trigger
     * mappers.
     */
    int deleteByPrimaryKey(String id);

    int insert(TaskExecutionContextDO record);

    int insertSelective(TaskExecutionContextDO record);

    TaskExecutionContextDO selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(TaskExecutionContextDO record);

    /**
     * 根据条件查询执行记录
     *
     * @param entity 筛选条件
     * @return List列表
     */
    List<TaskExecutionContextDO> selectByEntity(QueryEntity<ExecutingContextQuery> entity);
}
