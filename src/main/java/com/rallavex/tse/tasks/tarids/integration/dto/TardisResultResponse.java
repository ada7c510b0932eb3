/*
 * Wraps a Forest HTTP response whose result is a JSONObject and keeps that body from construction.
 * Error code, message, success flag and the data field are all read from the body. Every body
 * accessor returns null when the body is null. Success needs both HTTP success and a true success
 * flag in the body. Error text comes from the body, or otherwise from the HTTP status.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import com.alibaba.fastjson.JSONObject;
import com.dtflys.forest.http.ForestResponse;
import com.rallavex.tse.tasks.tarids.integration.api.TardisEngineConstant;

import java.util.Objects;
import java.util.Optional;

/**
 * 此类为 tardis job 返回结果包装类
 */
public class TardisResultResponse {

    private final ForestResponse<JSONObject> response;

    private JSONObject body;

    public TardisResultResponse(final ForestResponse<JSONObject> response) {
        this.response = response;
        this.body = response.getResult();
    }

    public <T> T get(final String key, final Class<T> tClass) {
        // The data field is parsed as a JSONObject twice. The method returns null when either the
        // body or its data is absent.
        if (Objects.nonNull(getData(JSONObject.class))) {
            return getData(JSONObject.class).getObject(key, tClass);
        }
        return null;
    }

    public String getErrorMsg() {
        if (Objects.nonNull(body)) {
            return this.body.getString(TardisEngineConstant.ERROR_MSG);
        } else {
            return null;
        }
    }

    public String getErrorCode() {
        if (Objects.nonNull(body)) {
            return this.body.getString(TardisEngineConstant.ERROR_CODE);
        } else {
            return null;
        }
    }

    public <T> T getData(final Class<T> tClass) {
        if (Objects.nonNull(body)) {
            return this.body.getObject("data", tClass);
        } else {
            return null;
        }
    }

    public boolean isSuccess() {
        // A missing success flag fails as well as a false one, because equals with true rejects
        // null.
        return response.isSuccess() && Objects.nonNull(body) && Objects.equals(body.getBoolean(TardisEngineConstant.SUCCESS), true);
    }

    public String getErrMsg() {
        if (response.isSuccess() && !Objects.isNull(body)) {
            return "[" + getErrorCode() + "]" + getErrorMsg();
        } else {
            // When there is no reason phrase, the exception's message is used instead. For
            // example, a 404 with a phrase gives "[404]Not Found".
            return "[" + response.getStatusCode() + "]" + Optional.ofNullable(response.getReasonPhrase()).orElseGet(() -> response.getException().getMessage());
        }
    }

    @Override
    public String toString() {
        return "TardisJobResultResponse{" +
                "response=" + response.getStatusCode() + ":" + response.getReasonPhrase() +
                ", body=" + body +
                '}';
    }
}
