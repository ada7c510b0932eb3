/*
 * Saves, pages and looks up task instances, converting between the TaskInstance model and
 * TaskInstanceDO rows on every call. saveOrUpdate stamps the update time. It then either inserts a
 * row and copies the generated id and creation time back onto the caller's model, or updates the
 * existing row. The paged and list lookups build a TaskInstanceQuery, wrap it in a QueryEntity and
 * reuse the mapper's page query.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.service.TaskInstanceService;
import com.rallavex.starmap.service.mapper.TaskInstanceMapper;
import com.rallavex.starmap.service.model.convert.TaskInstanceConverter;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskInstanceDO;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class TaskInstanceServiceImpl implements TaskInstanceService {

    private final SessionFactory sessionFactory;

    public TaskInstanceServiceImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * id 为空时新增并回填 id，否则只更新非空字段
     */
    @Override
    public int saveOrUpdate(TaskInstance taskInstance) {
        TaskInstanceMapper mapper = sessionFactory.getTaskInstanceMapper();
        // Set on the model before conversion, so both the insert and the update carry the new time
        // and the caller sees it as well.
        taskInstance.setGmtUpdate(new Date());
        TaskInstanceDO instanceDO = TaskInstanceConverter.INSTANCE.instanceToDO(taskInstance);
        if (Objects.isNull(instanceDO.getId())) {
            // Creation time is defaulted only on insert; updates leave it untouched.
            ObjectsUtils.putIfAbsent(instanceDO::getGmtCreate, instanceDO::setGmtCreate, Date::new);
            int rs = mapper.insertSelective(instanceDO);
            // The id is read from the DO after insertSelective, which is how the caller's model
            // receives the generated key.
            taskInstance.setId(instanceDO.getId());
            taskInstance.setGmtCreate(instanceDO.getGmtCreate());
            return rs;
        }
        return mapper.updateByPrimaryKeySelective(instanceDO);
    }

    @Override
    public Page<TaskInstance> pageByQuery(Page<TaskInstance> page, TaskInstanceQuery query) {
        QueryEntity<TaskInstanceQuery> queryEntity = new QueryEntity<>(query);
        TaskInstanceMapper mapper = sessionFactory.getTaskInstanceMapper();
        // The count runs before the limit is applied, so the total covers all matches rather than
        // just one page.
        int total = mapper.countTaskByQuery(queryEntity);
        queryEntity.limit(page.getOffset(), page.getSize());
        page.setTotal(total);
        // Skips the page query when the offset is at or past the total. Example: with total 25 and
        // size 10, offset 20 runs the query, while offset 30 yields an empty page.
        if (page.getOffset() >= page.getTotal()) {
            page.setRecords(CollectionUtils.emptyList());
        } else {
            page.setRecords(StreamUtils.toList(mapper.pageTaskByQuery(queryEntity),
                    TaskInstanceConverter.INSTANCE::instanceToModel));
        }
        return page;
    }

    @Override
    public TaskInstance getById(Long taskInstId) {
        return TaskInstanceConverter.INSTANCE.instanceToModel(
                sessionFactory.getTaskInstanceMapper().selectByPrimaryKey(taskInstId));
    }

    /**
     * 流程实例 id 按排序后的逗号拼接串整体匹配，取最新一条
     */
    @Override
    public TaskInstance getByTaskIdAndProcessIds(Long taskId, List<Long> processInstIds) {
        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTaskId(taskId);
        query.setProcessInstanceIds(TaskInstanceConverter.INSTANCE.idsToString(processInstIds));
        QueryEntity<TaskInstanceQuery> queryEntity = new QueryEntity<>(query);
        // limit(0, 1) keeps only the first row returned by the page query.
        queryEntity.limit(0, 1);
        List<TaskInstanceDO> list = sessionFactory.getTaskInstanceMapper().pageTaskByQuery(queryEntity);
        return CollectionUtils.isEmpty(list) ? null : TaskInstanceConverter.INSTANCE.instanceToModel(list.get(0));
    }

    /**
     * 调用方传入（流程 id, 流程实例 id）
     */
    @Override
    public List<TaskInstance> listByProcessId(Long processId, Long processInstanceId) {
        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setProcessId(processId);
        // The single instance id is passed in its string form, in the same field that
        // getByTaskIdAndProcessIds fills from idsToString.
        query.setProcessInstanceIds(String.valueOf(processInstanceId));
        return StreamUtils.toList(sessionFactory.getTaskInstanceMapper().pageTaskByQuery(new QueryEntity<>(query)),
                TaskInstanceConverter.INSTANCE::instanceToModel);
    }
}
