/*
 * Scanned MyBatis mapper for ResourceFileDO rows, limited to BaseMapper's generic CRUD methods.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.ResourceFileDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ResourceFileMapper extends  BaseMapper<ResourceFileDO> {

}
