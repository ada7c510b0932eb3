package com.rallavex.tse.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallavex.starmap.core.model.TaskExecutionParam;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The placeholder rule TaskRunTest's DUBBO runs do not reach; the output param and the replacement itself run there.
 */
class TaskParamTransferTest {

    @Test
    void replaceHolderTakesProcessParamsOverCustomParamsAndKeepsUnknownOnes() {
        TaskExecutionParam params = new TaskExecutionParam();
        params.addParam(8L, Map.of("day", "2024-01-01"));
        params.addCustomParam("3", Map.of("day", "ignored"));

        assertEquals("2024-01-01/${missing}", new TaskParamTransfer().replaceHolder("${day}/${missing}", params));
    }
}
