package com.rallavex.starmap.core.model;

import com.rallavex.starmap.common.utils.JsonUtils;
import lombok.Data;

import java.io.Serializable;

/**
 * 任务运行实例的结果
 */
@Data
public class TaskInstanceResult implements Serializable {

    private static final long serialVersionUID = 6104335513416212069L;

    /**
     * 结果数据。刚执行完是原对象，经过存储或JSON后是Map
     */
    private Object data;

    private String errorMsg;

    /**
     * 异常信息（Throwable.getMessage()）
     */
    private String throwable;

    private String traceId;

    /**
     * data as the given type: the object itself when it already is one, otherwise converted by a
     * JSON round trip; null when data is null.
     */
    public <T> T getDataObject(Class<T> type) {
        if (data == null) {
            return null;
        }
        if (type.isInstance(data)) {
            return type.cast(data);
        }
        return JsonUtils.toObject(JsonUtils.toString(data), type);
    }
}
