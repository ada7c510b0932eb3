package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.po.TaskRelationDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskRelationMapper {

    int deleteByPrimaryKey(Long id);

    int insert(TaskRelationDO record);

    int insertBatch(@Param("records") List<TaskRelationDO> records);

    int insertSelective(TaskRelationDO record);

    TaskRelationDO selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TaskRelationDO record);

    int updateByPrimaryKey(TaskRelationDO record);

    /**
     * 批量删除关系实体
     *
     * @param ids idList
     * @return 删除行数
     */
    int deleteBatchIds(@Param("ids") List<Long> ids);
    /**
     * 根据关系获取task的前置任务关系
     *
     * @param taskId 任务id
     * @return 关系列表
     */
    List<TaskRelationDO> listPreRelation(Long taskId);

    /**
     * 根据关系获取task的后置任务关系
     *
     * @param taskId 任务id
     * @return 关系列表
     */
    List<TaskRelationDO> listPostRelation(Long taskId);

    /**
     * 根据关系或者taskIds批量删除关系
     *
     * @param taskIds 任务id，前置任务id 后置任务id
     * @return 删除行数
     */
    int deleteByTaskIds(@Param("taskIds") List<Long> taskIds);

    List<TaskRelationDO> listByIds(@Param("ids") List<Long> ids);

    /**
     * 根据关系或者taskIds批量查询关系
     *
     * @param taskIds 任务id，前置任务id 后置任务id
     * @return 关系列表
     */
    List<TaskRelationDO> listByTaskIds(@Param("taskIds") List<Long> taskIds);
}
