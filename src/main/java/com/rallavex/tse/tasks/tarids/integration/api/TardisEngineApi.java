/*
 * Declares the engine's HTTP endpoints as a Forest client, one method per call, each returning the
 * raw JSON response. Requests go to the tardis.airengine.host base URL unless
 * TardisEngineApiInterceptor sends them to a per-workspace host taken from the workspaceId header.
 */
package com.rallavex.tse.tasks.tarids.integration.api;

import com.alibaba.fastjson.JSONObject;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Body;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.Header;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Query;
import com.dtflys.forest.annotation.Var;
import com.dtflys.forest.http.ForestResponse;

/**
 * Both the connect and the read timeout are 120000 ms, which is two minutes.
 */
@SuppressWarnings("SpringFacetCodeInspection")
@BaseRequest(
        timeout = 120000,
        connectTimeout = 120000,
        baseURL = "#{tardis.airengine.host}",
        interceptor = TardisEngineApiInterceptor.class
)
public interface TardisEngineApi {

    /**
     * The workspaceId header both scopes the request and selects the target host in the
     * interceptor.
     */
    @Post(url = "/v1/rp/forceRefresh", contentType = "application/json")
    ForestResponse<JSONObject> rpStartRefresh(@Header("workspaceId") String workspaceId, @Body JSONObject body);

    @Get(url = "/v1/rp/{rpId}/latestUpdatedPartitionValues", contentType = "application/json")
    ForestResponse<JSONObject> latestUpdatedPartitionValues(@Header("workspaceId") String workspaceId, @Var("rpId") String rpId);

    /**
     * The refresh job id is put into the path segment named mId.
     */
    @Get(url = "/v1/rp/refreshJobStatus/{mId}", contentType = "application/json")
    ForestResponse<JSONObject> rpJobStatus(@Header("workspaceId") String workspaceId, @Var("mId") String jobId);

    /**
     * There is no workspaceId header here, so the interceptor finds no override and this call
     * always uses the base URL.
     */
    @Post(url = "/v1/rp/refreshJob/cancel", contentType = "application/json")
    ForestResponse<JSONObject> stopReflectionJob(@Query("mId") String jobId);

    @Post(url = "/v1/exportTask/{id}/run", contentType = "application/json")
    ForestResponse<JSONObject> runExportTask(@Header("workspaceId") String workspaceId, @Var("id") String exportTaskId, @Body JSONObject body);

    @Get(url = "/v1/exportTask/{id}/record/{recordId}", contentType = "application/json")
    ForestResponse<JSONObject> getExportTaskRecord(@Header("workspaceId") String workspaceId, @Var("id") String exportTaskId, @Var("recordId") String recordId);

    /**
     * The export task id and record id identify the run to cancel, the same pair used when polling
     * that record.
     */
    @Post(url = "/v1/exportTask/{id}/record/{recordId}/cancel", contentType = "application/json")
    ForestResponse<JSONObject> cancelExportTask(@Header("workspaceId") String workspaceId, @Var("id") String exportTaskId, @Var("recordId") String recordId);

    /**
     * The Cluster-Id header is sent along as is; host selection still depends only on workspaceId.
     */
    @Post(url = "/v1/table-data-quality/execute", contentType = "application/json")
    ForestResponse<JSONObject> runTableDataQuality(@Header("workspaceId") String workspaceId, @Header("Cluster-Id") String clusterId, @Body JSONObject body);

}
