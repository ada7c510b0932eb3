/*
 * Lists the engine operations in service terms. They start and poll RP refresh jobs, read an RP's
 * latest updated partitions, and cancel a refresh job. They also run, poll and cancel export task
 * records, and trigger a table data-quality run.
 */
package com.rallavex.tse.tasks.tarids.integration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.tasks.tarids.integration.dto.ExportTaskRecord;
import com.rallavex.tse.tasks.tarids.integration.dto.RpResult;
import com.rallavex.tse.tasks.tarids.integration.dto.TableChangedPartitions;

import java.util.Map;

public interface TardisEngineAdapter {

    RpResult startRp(String workspaceId, String rpId, Map<String, Object> params, JSONArray sourceTableChangedPartitions);

    RpResult getRpJobStatus(String workspaceId, String jobId);

    TableChangedPartitions latestUpdatedPartitionValues(String workspaceId, String rpId);

    /**
     * Unlike the other operations, cancelling a refresh job takes only the job id and no
     * workspace.
     */
    void stopReflectionJob(String jobId);

    ExportTaskRecord runExportTask(String workspaceId, String exportTaskId, JSONObject params);

    ExportTaskRecord getExportTaskRecord(String workspaceId, String exportTaskId, String recordId);

    void cancelExportTask(String workspaceId, String exportTaskId, String recordId);

    /**
     * The result is only a boolean, with no record to poll afterwards.
     */
    boolean runTableDataQualityTask(String workspaceId, Object tablePath, JSONObject bodyJson);
}
