/*
 * Contract for paging task instances: callers pass a page and a query and receive a filled page.
 */
package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

public interface TaskInstanceService {

    /**
     * 分页查询任务实例
     */
    Page<TaskInstance> pageTaskInstance(Page<TaskInstance> page, PageTaskInstanceQuery query);
}
