/*
 * Reads one datasource configuration row through the MyBatis mapper and copies it into the core
 * DatasourceConfig model.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.tse.common.dao.dataobject.DatasourceConfigDO;
import com.rallavex.tse.common.dao.mapper.DatasourceConfigMapper;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.service.DatasourceConfigService;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class DatasourceConfigServiceImpl implements DatasourceConfigService {

    @Resource
    private DatasourceConfigMapper datasourceConfigMapper;

    @Override
    public DatasourceConfig getDatasourceConfig(Long datasourceId) {
        // An id that matches no row gives null from selectById, and null is returned to the
        // caller.
        DatasourceConfigDO configDO = datasourceConfigMapper.selectById(datasourceId);
        if (configDO == null) {
            return null;
        }
        DatasourceConfig config = new DatasourceConfig();
        // BeanUtils copies each property that has a matching name and compatible type on both
        // classes. Properties without a counterpart stay unset.
        BeanUtils.copyProperties(configDO, config);
        return config;
    }
}
