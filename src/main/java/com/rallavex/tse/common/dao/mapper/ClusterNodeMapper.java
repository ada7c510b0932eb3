/*
 * Scanned MyBatis mapper for ClusterNodeDO rows, offering only BaseMapper's generic CRUD methods.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.ClusterNodeDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ClusterNodeMapper extends BaseMapper<ClusterNodeDO> {}
