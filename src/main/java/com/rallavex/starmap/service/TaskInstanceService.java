package com.rallavex.starmap.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;

import java.util.List;

/**
 * 任务实例服务
 */
public interface TaskInstanceService {

    /**
     * 添加任务实例
     * @param taskInstance
     * @return
     */
    int saveOrUpdate(TaskInstance taskInstance);

    /**
     * 分页查询任务实例记录
     * @param page
     * @param query
     * @return
     */
    Page<TaskInstance> pageByQuery(Page<TaskInstance> page, TaskInstanceQuery query);

    /**
     * 获取
     * @param taskInstId
     * @return
     */
    TaskInstance getById(Long taskInstId);


    /**
     * 获取任务实例
     * @param taskId
     * @param processInstIds
     * @return
     */
    TaskInstance getByTaskIdAndProcessIds(Long taskId, List<Long> processInstIds);

    /**
     * Filters by both processId and processInstanceId.
     */
    List<TaskInstance> listByProcessId(Long processId, Long processInstanceId);
}
