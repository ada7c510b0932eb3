/*
 * Maps ReflectionDependencyDO rows using only the generic CRUD methods of BaseMapper.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.ReflectionDependencyDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface ReflectionDependencyMapper extends BaseMapper<ReflectionDependencyDO> {

}
