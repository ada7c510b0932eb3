/*
 * Scanned MyBatis mapper for ResourceFileFragmentDO rows; it declares nothing beyond BaseMapper's
 * generic CRUD.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.ResourceFileFragmentDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ResourceFileFragmentMapper extends BaseMapper<ResourceFileFragmentDO> {
}
