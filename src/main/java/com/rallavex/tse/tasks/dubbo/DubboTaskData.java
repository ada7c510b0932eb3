package com.rallavex.tse.tasks.dubbo;

import java.util.List;

import lombok.Data;

/**
 * DUBBO 任务的 data: 注册中心、服务、方法, 参数类型 ({@code ParamDefinitionType} 名称) 和参数模板
 */
@Data
public class DubboTaskData {

    private String registerUrl;

    private String serviceName;

    private String method;

    private String group;

    private String version;

    private List<String> paramTypes;

    private List<String> params;
}
