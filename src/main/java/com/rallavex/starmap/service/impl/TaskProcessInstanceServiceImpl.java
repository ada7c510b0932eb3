/*
 * Saves, updates, pages, reads and deletes task process instances, converting between
 * TaskProcessInstance and TaskProcessInstanceDO with a mapper fetched from the SessionFactory on
 * each call. saveOrUpdate stamps the update time on the model and defaults the creation time on
 * insert. update stamps only the row object. pageByQuery counts the matches before it fetches a
 * page.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.TaskProcessInstanceService;
import com.rallavex.starmap.service.mapper.TaskProcessInstanceMapper;
import com.rallavex.starmap.service.model.convert.TaskProcessInstanceConverter;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskProcessInstanceDO;

import java.util.Date;
import java.util.Objects;

public class TaskProcessInstanceServiceImpl implements TaskProcessInstanceService {

    private final SessionFactory sessionFactory;

    public TaskProcessInstanceServiceImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * id 为空时新增并回填 id，否则只更新非空字段
     */
    @Override
    public int saveOrUpdate(TaskProcessInstance processInstance) {
        TaskProcessInstanceMapper mapper = sessionFactory.getTaskProcessInstanceMapper();
        // Stamped on the model before conversion, so the caller also sees the new update time.
        processInstance.setGmtUpdate(new Date());
        TaskProcessInstanceDO instanceDO = TaskProcessInstanceConverter.INSTANCE.processInstanceToDO(processInstance);
        if (Objects.isNull(instanceDO.getId())) {
            ObjectsUtils.putIfAbsent(instanceDO::getGmtCreate, instanceDO::setGmtCreate, Date::new);
            int rs = mapper.insertSelective(instanceDO);
            // After insertSelective, the id generated for the DO is copied back to the caller's
            // model together with the creation time.
            processInstance.setId(instanceDO.getId());
            processInstance.setGmtCreate(instanceDO.getGmtCreate());
            return rs;
        }
        return mapper.updateByPrimaryKeySelective(instanceDO);
    }

    @Override
    public void update(TaskProcessInstance processInstance) {
        TaskProcessInstanceDO instanceDO = TaskProcessInstanceConverter.INSTANCE.processInstanceToDO(processInstance);
        // Unlike saveOrUpdate, the time is set only on the DO, so the caller's model keeps its
        // previous gmtUpdate.
        instanceDO.setGmtUpdate(new Date());
        sessionFactory.getTaskProcessInstanceMapper().updateByPrimaryKeySelective(instanceDO);
    }

    @Override
    public Page<TaskProcessInstance> pageByQuery(Page<TaskProcessInstance> page, ProcessInstanceQuery query) {
        QueryEntity<ProcessInstanceQuery> queryEntity = new QueryEntity<>(query);
        TaskProcessInstanceMapper mapper = sessionFactory.getTaskProcessInstanceMapper();
        // Counting first gives the total across all pages; the limit set next affects only the
        // page query.
        int total = mapper.countTaskByQuery(queryEntity);
        queryEntity.limit(page.getOffset(), page.getSize());
        page.setTotal(total);
        // An offset at or past the total returns empty records without a second query; for
        // example, total 8 with offset 10.
        if (page.getOffset() >= page.getTotal()) {
            page.setRecords(CollectionUtils.emptyList());
        } else {
            page.setRecords(StreamUtils.toList(mapper.pageTaskByQuery(queryEntity),
                    TaskProcessInstanceConverter.INSTANCE::processInstanceToModel));
        }
        return page;
    }

    @Override
    public TaskProcessInstance getById(Long id) {
        return TaskProcessInstanceConverter.INSTANCE.processInstanceToModel(
                sessionFactory.getTaskProcessInstanceMapper().selectByPrimaryKey(id));
    }

    @Override
    public void deleteById(Long id) {
        sessionFactory.getTaskProcessInstanceMapper().deleteByPrimaryKey(id);
    }
}
