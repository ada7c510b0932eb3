package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.model.query.PreExecutionQuery;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskPreExecutionDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskPreExecutionMapper {
    int deleteByPrimaryKey(Long id);

    int insert(TaskPreExecutionDO record);

    int insertSelective(TaskPreExecutionDO record);

    TaskPreExecutionDO selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TaskPreExecutionDO record);

    /**
     * 批量插入预执行数据
     *
     * @param preExecutions 预执行数据
     * @return 插入条数
     */
    int insertBatch(@Param("list") List<TaskPreExecutionDO> preExecutions);

    /**
     * 更新预执行数据的执行状态和 ctxId
     *
     * @param taskId      任务 id
     * @param processInstanceIds  processInstanceIds
     * @param isExecuting 是否执行中
     * @param ctxId       contextId
     * @return 更新次数
     */
    int updateExecution(@Param("taskId") Long taskId, @Param("processInstanceIds") List<Long> processInstanceIds, @Param("isExecuting") Byte isExecuting,
                        @Param("ctxId") String ctxId);

    /**
     * 根据 taskId 和 processInstanceId 删除预执行历史数据
     *
     * @param taskId      任务 id
     * @param processInstanceIds 流程实例 id
     * @return 删除条数
     */
    int deletePreExecution(@Param("taskId") Long taskId, @Param("processInstanceIds") List<Long> processInstanceIds);

    /**
     * 根据条件获取上游预执行记录
     *
     * @param query 查询条件
     * @return List列表
     */
    List<TaskPreExecutionDO> selectByEntity(QueryEntity<PreExecutionQuery> query);

    /**
     * processId here is a single value, while updateExecution takes a list of process instance
     * ids.
     */
    int updateTaskPreExecutionParam(@Param("taskId") Long taskId, @Param("processId") Long processId, @Param("param") String param);

    /**
     * Scoped by processId alone, with no taskId.
     */
    int deleteByProcessId(@Param("processId") Long processId);

    /**
     * Bound as ids.
     */
    int deleteByPrimaryKeys(@Param("ids") List<Long> ids);
}
