package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.DatasourceConfig;

/**
 * 数据源配置服务
 */
public interface DatasourceConfigService {

    /**
     * 按id查询, 不存在时返回null
     */
    DatasourceConfig getDatasourceConfig(Long datasourceId);
}
