/*
 * Serializable wrapper for a list of fastjson JSONObjects. Lombok generates accessors, equals and
 * hashCode over the list.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 周期依赖参数（自定义参数 periodDependency 下的 periodParams），每项按流程参数解析
 */
@Data
public class PeriodTaskParam implements Serializable {

    private static final long serialVersionUID = 5179642368807162245L;

    private List<JSONObject> params;
}
