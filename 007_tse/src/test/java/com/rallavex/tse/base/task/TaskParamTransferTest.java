package com.rallavex.tse.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskParamTransferTest {

    private final TaskParamTransfer transfer = new TaskParamTransfer();

    @Test
    void replaceHolderTakesProcessParamsOverCustomParamsAndKeepsUnknownOnes() {
        TaskExecutionParam params = new TaskExecutionParam();
        params.addParam(7L, null);
        params.addParam(8L, Map.of("day", "2024-01-01"));
        params.addCustomParam("3", Map.of("day", "ignored", "output", Map.of("id", 5)));

        assertEquals("2024-01-01/{\"id\":5}/${missing}/$x",
            transfer.replaceHolder("${day}/${output}/${missing}/$x", params));
        assertNull(transfer.replaceHolder(null, params));
    }

    @Test
    void setOutputParamHandsOutputToDownstreamAndKeepsItInOwnParams() {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskId(3L);
        Object output = Collections.singletonList("a");

        transfer.setOutputParam(output, ctx);

        Map<String, Object> expected = new HashMap<>();
        expected.put(TaskParamTransfer.OUTPUT, output);
        assertEquals(expected, ctx.getDeliverParams().getCustomParams().get("3"));
        assertSame(output, ctx.getParams().getCustomParams().get("3").get(TaskParamTransfer.OUTPUT));
        // what the downstream run receives resolves ${output}
        TaskExecutionParam downstream = new TaskExecutionParam();
        downstream.addParams(ctx.getDeliverParams());
        assertEquals("[\"a\"]", transfer.replaceHolder("${output}", downstream));
    }
}
