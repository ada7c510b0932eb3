/*
 * Loads a tenant by its tenant key through the MyBatis-Plus mapper and copies the row into the
 * core Tenant model.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.rallavex.tse.common.dao.dataobject.TenantDO;
import com.rallavex.tse.common.dao.mapper.TenantMapper;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.TenantService;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class TenantServiceImpl implements TenantService {

    @Resource
    private TenantMapper tenantMapper;

    @Override
    public Tenant getByTenantId(String tenantId) {
        // selectOne expects at most one row per tenantId. No match gives null, which is returned
        // as is.
        TenantDO tenantDO = tenantMapper.selectOne(Wrappers.<TenantDO>lambdaQuery()
                .eq(TenantDO::getTenantId, tenantId));
        if (tenantDO == null) {
            return null;
        }
        Tenant tenant = new Tenant();
        // copyProperties fills each Tenant field that has a property with the same name and a
        // compatible type on TenantDO, including the two timestamps.
        BeanUtils.copyProperties(tenantDO, tenant);
        return tenant;
    }
}
