/*
 * Maps ReflectionTask rows with BaseMapper CRUD and TseMapper's batch insert in pages of 1000.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.ReflectionTask;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface ReflectionTaskMapper extends BaseMapper<ReflectionTask>, TseMapper<ReflectionTask> {

}
