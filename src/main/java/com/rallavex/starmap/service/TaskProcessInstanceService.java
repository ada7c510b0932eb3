package com.rallavex.starmap.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;

/**
 * 任务流程实例服务
 */
public interface TaskProcessInstanceService {

    /**
     * 添加或更新流程实例
     * @param taskProcessInstance
     * @return
     */
    int saveOrUpdate(TaskProcessInstance taskProcessInstance);

    /**
     * 更新流程实例
     * @param processInstance
     */
    public void update(TaskProcessInstance processInstance);

    /**
     * 分页查询流程实例
     * @param page
     * @param query
     * @return
     */
    Page<TaskProcessInstance> pageByQuery(Page<TaskProcessInstance> page, ProcessInstanceQuery query);

    /**
     * 获取流程实例
     * @param id
     * @return
     */
    TaskProcessInstance getById(Long id);

    /**
     * 删除流程实例
     * @param id
     */
    void deleteById(Long id);

}
