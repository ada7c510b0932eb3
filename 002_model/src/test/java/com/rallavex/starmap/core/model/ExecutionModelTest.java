package com.rallavex.starmap.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.common.utils.TraceContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ExecutionModelTest {

  private static Map<String, Object> map(String k, Object v) {
    Map<String, Object> m = new HashMap<>();
    m.put(k, v);
    return m;
  }

  @Test
  void executionParamsMergeWithExistingKeysWinning() {
    TaskExecutionParam p = new TaskExecutionParam();
    assertTrue(p.isEmpty());
    p.addParam(42L, map("a", 1));
    p.addParam(42L, map("a", 2));
    assertEquals(2, p.getProcessParams().get("42").get("a"));

    TaskExecutionParam other = new TaskExecutionParam();
    other.addParam(42L, map("a", 3));
    other.addParam(7L, map("b", 4));
    other.addCustomParam("c", map("c", 5));
    p.addParams(other);
    p.addParams(null);
    assertEquals(2, p.getProcessParams().get("42").get("a"));
    assertEquals(4, p.getProcessParams().get("7").get("b"));
    assertEquals(5, p.getCustomParams().get("c").get("c"));

    Map<String, Map<String, Object>> incoming = new HashMap<>();
    incoming.put("42", map("a", 9));
    incoming.put("8", map("d", 6));
    p.addProcessParams(incoming);
    assertEquals(2, p.getProcessParams().get("42").get("a"));
    assertEquals(6, p.getProcessParams().get("8").get("d"));
    assertThrows(NullPointerException.class, () -> p.addProcessParams(null));

    Map<String, Map<String, Object>> custom = new HashMap<>();
    custom.put("c", map("c", 10));
    p.addAllCustomParam(custom);
    p.addAllCustomParam(null);
    p.addAllCustomParam(Collections.emptyMap());
    assertEquals(10, p.getCustomParams().get("c").get("c"));
    assertFalse(p.isEmpty());

    Map<String, Object> asMap = p.toMap();
    assertSame(p.getProcessParams(), asMap.get("processParams"));
    assertSame(p.getCustomParams(), asMap.get("customParams"));
    String json = JsonUtils.toString(p);
    assertFalse(json.contains("empty"));
    TaskExecutionParam back = JsonUtils.toObject(JsonUtils.toString(asMap), TaskExecutionParam.class);
    assertEquals(p, back);
  }

  @Test
  void executionContextSurvivesJsonAndJavaSerialization() throws Exception {
    TaskExecutionContext ctx = new TaskExecutionContext();
    assertNotEquals(ctx.getId(), new TaskExecutionContext().getId());
    Task task = new Task();
    task.setId(5L);
    task.setType("DUBBO");
    task.setData(map("k", "v"));
    StrategyConfig strategy = new StrategyConfig();
    strategy.setRetryTimes(2);
    strategy.setTriggerPostStrategy(Arrays.asList(TriggerPostStrategyEnum.FAILED_CONTINUE));
    task.setStrategyConfig(strategy);
    TaskInstance instance = new TaskInstance();
    instance.setStatus(TaskStatus.EXECUTING.getValue());
    instance.setPostTaskIds(Arrays.asList(6L, 7L));
    instance.setResult(ExecutionResult.success().result(map("x", 1)).build().toResult());
    ctx.setTask(task);
    ctx.setTaskInstance(instance);
    ctx.setTaskId(5L);
    ctx.getParams().addParam(1L, map("p", "q"));
    ctx.setProcessTaskType(ProcessTaskType.STATIC);

    TaskExecutionContext back =
        JsonUtils.toObject(JsonUtils.toString(ctx), TaskExecutionContext.class);
    assertEquals(ctx, back);
    assertEquals(Byte.valueOf(TaskStatus.EXECUTING.getValue()), back.getTaskInstance().getStatus());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(ctx);
    }
    try (ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      assertEquals(ctx, in.readObject());
    }
  }

  @Test
  void builderSetsStatusAndReturnsOneInstance() {
    assertEquals(TaskExeStatus.SUCCESS, ExecutionResult.success().build().getTaskExeStatus());
    assertEquals(TaskExeStatus.FAILED, ExecutionResult.failed().build().getTaskExeStatus());
    assertEquals(TaskExeStatus.NO_EXECUTED, ExecutionResult.noExecuted().build().getTaskExeStatus());
    assertEquals(TaskExeStatus.STOPPED, ExecutionResult.stopped().build().getTaskExeStatus());
    assertEquals(TaskExeStatus.DISCARDED, ExecutionResult.discarded().build().getTaskExeStatus());
    assertNull(ExecutionResult.builder().build().getTaskExeStatus());

    ExecutionResult hang = ExecutionResult.hangUp().build();
    assertEquals(TaskExeStatus.HANG_UP, hang.getTaskExeStatus());
    assertEquals(Boolean.TRUE, hang.getShouldCallback());
    assertNull(hang.getDelaySeconds());
    ExecutionResult delayed = ExecutionResult.hangUp().shouldCallback(false, 30L).build();
    assertEquals(Boolean.FALSE, delayed.getShouldCallback());
    assertEquals(30L, delayed.getDelaySeconds());

    ExecutionResult.ExeResultBuilder builder = ExecutionResult.success();
    ExecutionResult first = builder.build();
    builder.taskExeStatus(TaskExeStatus.FAILED);
    assertSame(first, builder.build());
    assertEquals(TaskExeStatus.FAILED, first.getTaskExeStatus());
  }

  @Test
  void toResultCopiesDataTraceAndMessagesOnly() {
    TraceContext.TraceProvider old = TraceContext.traceProvider;
    TraceContext.traceProvider = new TraceContext.TraceProvider() {
      public String getTraceId() {
        return "t-9";
      }

      public String initTraceId() {
        return "t-9";
      }

      public void setTraceId(String traceId) {
      }

      public void clear() {
      }
    };
    try {
      TaskInstanceResult r = ExecutionResult.failed().result("out").errorMsg("bad")
          .throwable(new IllegalStateException("boom")).build().toResult();
      assertEquals("out", r.getData());
      assertEquals("bad", r.getErrorMsg());
      assertEquals("boom", r.getThrowable());
      assertEquals("t-9", r.getTraceId());

      TaskInstanceResult plain = ExecutionResult.success().errorMsg("").build().toResult();
      assertNull(plain.getErrorMsg());
      assertNull(plain.getThrowable());
      assertNull(plain.getData());
    } finally {
      TraceContext.traceProvider = old;
    }
  }

  public static class Payload {
    public String jobId;
    public Integer rows;
  }

  @Test
  void resultDataObjectFromLiveObjectAndFromStoredMap() {
    Payload payload = new Payload();
    payload.jobId = "j1";
    payload.rows = 3;
    TaskInstanceResult live = ExecutionResult.success().result(payload).build().toResult();
    assertSame(payload, live.getDataObject(Payload.class));

    TaskInstanceResult stored =
        JsonUtils.toObject(JsonUtils.toString(live), TaskInstanceResult.class);
    assertTrue(stored.getData() instanceof Map);
    Payload read = stored.getDataObject(Payload.class);
    assertEquals("j1", read.jobId);
    assertEquals(3, read.rows);
    assertFalse(JsonUtils.toString(stored).contains("dataObject"));

    assertNull(new TaskInstanceResult().getDataObject(Payload.class));
  }
}
