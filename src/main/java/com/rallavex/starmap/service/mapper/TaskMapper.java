package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskMapper {
    int insert(TaskDO record);

    int insertSelective(TaskDO record);

    TaskDO selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TaskDO record);

    int updateByPrimaryKey(TaskDO record);

    /**
     * The list is bound as ids, not taskIds. operator and uuid are bound separately from the ids,
     * so they apply to the whole batch.
     */
    int deleteTaskByIds(@Param("ids") List<Long> taskIds, @Param("operator") String operator, @Param("uuid") String uuid);

    /**
     * Bound as ids, the same name deleteTaskByIds uses.
     */
    List<TaskDO> listTaskByIds(@Param("ids") List<Long> taskIds);

    /**
     * 分页查询任务列表
     *
     * @param query 查询请求
     * @return List列表
     */
    List<TaskDO> pageTaskByQuery(QueryEntity<TaskQuery> query);

    /**
     * 根据查询条件查询总数结果
     *
     * @param query 查询请求
     * @return 查询总数
     */
    int countTaskByQuery(QueryEntity<TaskQuery> query);

    /**
     * 查询任务 guid 是否已经存在
     *
     * @param guid     任务 GUID
     * @param tenantId 租户 id
     * @return TaskDO
     */
    TaskDO getByGuid(@Param("tenantId") String tenantId, @Param("guid") String guid);
}
