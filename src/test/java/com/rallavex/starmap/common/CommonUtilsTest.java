/*
 * Unit tests that pin down the behavior of starmap's JSON, assertion and date helpers. The JSON
 * cases cover serialization that skips nulls, unknown fields ignored on read, list and map
 * binding, null for blank input and failure on malformed input. The assertion cases check error
 * codes, message format and lazy exception suppliers. The date cases check absolute differences,
 * null tolerance and arithmetic across time units.
 */
package com.rallavex.starmap.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rallavex.starmap.common.exception.CommonErrorCode;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;
import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.starmap.common.utils.JsonUtils;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class CommonUtilsTest {

  /**
   * Public fields with no accessors, so the mapper must read and write fields directly. Leaving
   * count unset tests that nulls are omitted.
   */
  public static class Bean {
    public String name;
    public Integer count;
    public List<Long> ids;
  }

  @Test
  void jsonRoundTripsSkipNullsAndIgnoreUnknownFields() {
    Bean bean = new Bean();
    bean.name = "a";
    bean.ids = Arrays.asList(1L, 2L);
    String json = JsonUtils.toString(bean);
    // count is null, so the expected JSON holds only name and ids, in declaration order.
    assertEquals("{\"name\":\"a\",\"ids\":[1,2]}", json);

    // The extra key "other" must be ignored rather than cause a failure, and the absent count
    // stays null.
    Bean back = JsonUtils.toObject("{\"name\":\"a\",\"other\":3,\"ids\":[1,2]}", Bean.class);
    assertEquals("a", back.name);
    assertNull(back.count);
    assertEquals(Arrays.asList(1L, 2L), back.ids);

    List<Bean> list = JsonUtils.toList("[" + json + "," + json + "]", Bean.class);
    assertEquals(2, list.size());
    // Checks that the elements are real Bean instances rather than generic maps, proving the
    // element type reaches the list parser.
    assertEquals(Bean.class, list.get(1).getClass());

    Map<String, Long> map = JsonUtils.toMap("{\"x\":5}", new TypeReference<Map<String, Long>>() {
    });
    // The TypeReference keeps the Long value type, so 5 binds as 5L and equals the expected Long.
    assertEquals(5L, map.get("x"));
  }

  @Test
  void jsonBlankInputGivesNullAndBadInputThrows() {
    // Null, empty and whitespace-only strings are all treated as blank and give null from each
    // reader.
    for (String blank : new String[] {null, "", "  \t\n"}) {
      assertNull(JsonUtils.toObject(blank, Bean.class));
      assertNull(JsonUtils.toList(blank, Bean.class));
      assertNull(JsonUtils.toMap(blank, new TypeReference<Map<String, Object>>() {
      }));
    }
    assertNull(JsonUtils.toString(null));
    RuntimeException e =
        assertThrows(RuntimeException.class, () -> JsonUtils.toObject("{bad", Bean.class));
    // The exception message must include the malformed input text.
    assertTrue(e.getMessage().contains("{bad"));
  }

  @Test
  void assertionsThrowWithCodeAndMessage() throws Exception {
    StarmapRtException rt =
        assertThrows(StarmapRtException.class, () -> AssertUtils.notNull(null, "need x"));
    assertEquals(CommonErrorCode.ILLEGAL_ARGUMENTS, rt.getErrorCode());
    // The message format is the error code name, a colon, then the given text.
    assertEquals("ILLEGAL_ARGUMENTS:need x", rt.getMessage());
    assertThrows(StarmapRtException.class, () -> AssertUtils.isTrue(false, "m"));
    assertThrows(StarmapRtException.class, () -> AssertUtils.notEmptyString("", "m"));
    // A single space passes notEmptyString, so that check tests for emptiness, not blankness.
    AssertUtils.notEmptyString(" ", "blank is not empty");

    // The check* variants throw the checked StarmapException instead of the runtime one.
    StarmapException checked = assertThrows(StarmapException.class,
        () -> AssertUtils.checkIsTrue(false, CommonErrorCode.ILLEGAL_ARGUMENTS, "bad"));
    assertEquals("ILLEGAL_ARGUMENTS:bad", checked.getMessage());
    // With no message, the text is just the code name, with no colon.
    assertEquals("ILLEGAL_ARGUMENTS", assertThrows(StarmapException.class,
        () -> AssertUtils.checkNotNull(null, CommonErrorCode.ILLEGAL_ARGUMENTS)).getMessage());

    // Counts supplier calls to prove the exception supplier runs only when the value is null.
    AtomicInteger supplied = new AtomicInteger();
    AssertUtils.notNull("x", () -> {
      supplied.incrementAndGet();
      return new IllegalStateException();
    });
    assertEquals(0, supplied.get());
    assertThrows(IllegalStateException.class,
        () -> AssertUtils.notNull(null, () -> new IllegalStateException()));
  }

  @Test
  void dateArithmeticAndComparisons() {
    Date a = new Date(10_000L);
    Date b = new Date(11_999L);
    // 10,000 ms to 11,999 ms is 1,999 ms in either order, so the difference is absolute.
    assertEquals(1999L, DateUtils.millisBetween(a, b));
    assertEquals(1999L, DateUtils.millisBetween(b, a));
    // 1,999 ms truncates to 1 second.
    assertEquals(1L, DateUtils.secondsBetween(a, b));
    // A null date gives 0 rather than an exception.
    assertEquals(0L, DateUtils.millisBetween(null, b));
    // 10 s plus one minute is 70 s, and 10 s minus 3 s is 7 s.
    assertEquals(new Date(70_000L), DateUtils.plus(a, 1, TimeUnit.MINUTES));
    assertEquals(new Date(7_000L), DateUtils.minus(a, 3, TimeUnit.SECONDS));
    assertNull(DateUtils.plus(null, 1, TimeUnit.DAYS));
    assertNull(DateUtils.minus(null, 1, TimeUnit.DAYS));
    assertTrue(DateUtils.isBefore(a, b) && DateUtils.isAfter(b, a));
    // Any comparison with a null date is false, whichever side the null is on.
    assertFalse(DateUtils.isBefore(null, b) || DateUtils.isAfter(b, null));
    // 3,000,000 s is 3,000,000,000 ms, beyond int range, so ofSeconds must multiply in long.
    assertEquals(3_000_000_000L, DateUtils.ofSeconds(3_000_000).getTime());
    long now = System.currentTimeMillis() / 1000;
    // Allows one second of drift, because the two clock reads can fall on either side of a second
    // boundary.
    assertTrue(Math.abs(DateUtils.currentSeconds() - now) <= 1);
  }
}
