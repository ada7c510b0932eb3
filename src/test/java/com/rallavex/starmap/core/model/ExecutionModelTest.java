/*
 * Checks the merge rules of TaskExecutionParam and the conversion of an ExecutionResult into a
 * TaskInstanceResult. Process params are keyed by the task id as a string. A repeated addParam for
 * one id replaces the earlier value, while addParams from another param object and
 * addProcessParams from a map keep values already present and only add new keys. Custom params are
 * replaced as a whole by addAllCustomParam, and null or empty input leaves them alone. The second
 * test pins the trace provider with a stub and restores it in finally.
 */
package com.rallavex.starmap.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.utils.TraceContext;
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
    // The long id 42 is read back under the string key "42"; after the second call a reads 2, so a
    // direct addParam for the same id replaces the earlier value.
    p.addParam(42L, map("a", 1));
    p.addParam(42L, map("a", 2));
    assertEquals(2, p.getProcessParams().get("42").get("a"));

    TaskExecutionParam other = new TaskExecutionParam();
    other.addParam(42L, map("a", 3));
    other.addParam(7L, map("b", 4));
    other.addCustomParam("c", map("c", 5));
    // Merging another object keeps this object's a=2 for key 42 over the other's 3, adds key 7 and
    // the custom entry c; the null call after it must change nothing.
    p.addParams(other);
    p.addParams(null);
    assertEquals(2, p.getProcessParams().get("42").get("a"));
    assertEquals(4, p.getProcessParams().get("7").get("b"));
    assertEquals(5, p.getCustomParams().get("c").get("c"));

    Map<String, Map<String, Object>> incoming = new HashMap<>();
    incoming.put("42", map("a", 9));
    incoming.put("8", map("d", 6));
    // Same rule for a plain map: the existing key 42 keeps a=2 rather than 9, and the new key 8 is
    // added with d=6.
    p.addProcessParams(incoming);
    assertEquals(2, p.getProcessParams().get("42").get("a"));
    assertEquals(6, p.getProcessParams().get("8").get("d"));

    // custom params added as a whole replace the existing ones
    Map<String, Map<String, Object>> custom = new HashMap<>();
    custom.put("c", map("c", 10));
    p.addAllCustomParam(custom);
    // Null and empty maps must leave the custom params as just replaced, so c still reads 10
    // below.
    p.addAllCustomParam(null);
    p.addAllCustomParam(Collections.emptyMap());
    assertEquals(10, p.getCustomParams().get("c").get("c"));
    assertFalse(p.isEmpty());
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
      // The test expects the throwable to come back as its message, boom, and the trace id to come
      // from the stubbed provider, which the builder is never given.
      TaskInstanceResult r = ExecutionResult.failed().result("out").errorMsg("bad")
          .throwable(new IllegalStateException("boom")).build().toResult();
      assertEquals("out", r.getData());
      assertEquals("bad", r.getErrorMsg());
      assertEquals("boom", r.getThrowable());
      assertEquals("t-9", r.getTraceId());

      // An empty error message is expected to come back as null; result and throwable were never
      // set and stay null.
      TaskInstanceResult plain = ExecutionResult.success().errorMsg("").build().toResult();
      assertNull(plain.getErrorMsg());
      assertNull(plain.getThrowable());
      assertNull(plain.getData());
    } finally {
      TraceContext.traceProvider = old;
    }
  }
}
