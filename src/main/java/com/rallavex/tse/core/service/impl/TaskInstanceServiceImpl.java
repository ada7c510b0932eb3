/*
 * Pages task instances by delegating to the starmap task instance service, which is fetched from
 * the factory on each call.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskInstanceServiceImpl implements TaskInstanceService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public Page<TaskInstance> pageTaskInstance(Page<TaskInstance> page, PageTaskInstanceQuery query) {
        // The query is passed where a starmap TaskInstanceQuery is expected. Its added taskIds
        // field carries a task_id IN condition annotation.
        return starmapServiceFactory.getTaskInstanceService().pageByQuery(page, query);
    }
}
