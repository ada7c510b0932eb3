/*
 * Scanned mapper for ResourceGroupDO rows; besides generic CRUD it adds one query returning tenant
 * ids as plain strings.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.ResourceGroupDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ResourceGroupMapper extends BaseMapper<ResourceGroupDO> {

    /**
     * 获取所有租户列表
     * @return 租户列表
     */
    List<String> listAllTenantIds();
}
