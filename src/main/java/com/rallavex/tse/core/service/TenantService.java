package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.Tenant;

/**
 * 租户服务
 */
public interface TenantService {

    /**
     * 按租户id查询, 不存在时返回null
     */
    Tenant getByTenantId(String tenantId);
}
