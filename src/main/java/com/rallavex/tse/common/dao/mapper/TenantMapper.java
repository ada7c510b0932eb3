/*
 * Maps TenantDO rows using only BaseMapper's generic CRUD methods.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.TenantDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface TenantMapper extends BaseMapper<TenantDO> {

}
