package com.rallavex.tse.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallavex.starmap.core.model.TaskExecutionParam;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The placeholder rule of TaskParamTransfer: process params win over custom params, and unknown placeholders stay.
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
