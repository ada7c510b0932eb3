package com.rallavex.starmap.service.config;

import lombok.Data;

/**
 * 服务配置
 */
@Data
public class ServiceProperties {
    /**
     * 数据表前缀
     */
    private String tablePrefix;
}
