/*
 * Saves and loads process instances through the starmap process instance service fetched from the
 * factory.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.core.service.TaskProcessInstanceService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskProcessInstanceServiceImpl implements TaskProcessInstanceService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public Long saveOrUpdate(TaskProcessInstance processInstance) {
        // The starmap return value is ignored. The id returned is whatever the instance holds
        // after the save, so for a new instance it depends on the save writing the generated id
        // back into the object.
        starmapServiceFactory.getTaskProcessInstanceService().saveOrUpdate(processInstance);
        return processInstance.getId();
    }

    @Override
    public TaskProcessInstance getById(Long id) {
        return starmapServiceFactory.getTaskProcessInstanceService().getById(id);
    }
}
