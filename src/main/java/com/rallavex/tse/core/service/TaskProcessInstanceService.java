/*
 * Saves or updates a process instance and returns its id, or loads one by id.
 */
package com.rallavex.tse.core.service;

import com.rallavex.starmap.core.model.TaskProcessInstance;

/**
 * 流程实例服务
 */
public interface TaskProcessInstanceService {

    /**
     * 新增或更新流程实例，返回实例id
     */
    Long saveOrUpdate(TaskProcessInstance processInstance);

    TaskProcessInstance getById(Long id);
}
