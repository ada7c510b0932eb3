/*
 * Static helpers over java.util.Date. Every helper except now, ofSeconds and currentSeconds treats
 * null specially: a gap of zero, a null result, or false for comparisons.
 */
package com.rallavex.starmap.common.utils;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class DateUtils {

  public static Date now() {
    return new Date();
  }

  /**
   * Integer division truncates: a 2500 ms gap gives 2 seconds.
   */
  public static long secondsBetween(Date time1, Date time2) {
    return millisBetween(time1, time2) / 1000;
  }

  /**
   * Returns the absolute gap, so order does not matter: 1500 and 4000 give 2500 either way.
   */
  public static long millisBetween(Date time1, Date time2) {
    if (Objects.isNull(time1) || Objects.isNull(time2)) {
      return 0;
    }

    long millis1 = time1.getTime();
    long millis2 = time2.getTime();
    return millis1 > millis2 ? (millis1 - millis2) : (millis2 - millis1);
  }

  public static Date plus(Date date, long cnt, TimeUnit unit) {
    if (null == date) {
      return null;
    }
    // The unit converts the count to milliseconds; for example, 2 MINUTES adds 120000.
    return new Date(date.getTime() + unit.toMillis(cnt));
  }

  public static Date minus(Date date, long cnt, TimeUnit unit) {
    if (null == date) {
      return null;
    }
    return new Date(date.getTime() - unit.toMillis(cnt));
  }

  public static boolean isBefore(Date time1, Date time2) {
    return !Objects.isNull(time1) && !Objects.isNull(time2) && time1.before(time2);
  }

  public static boolean isAfter(Date time1, Date time2) {
    return !Objects.isNull(time1) && !Objects.isNull(time2) && time1.after(time2);
  }

  public static Date ofSeconds(int seconds) {
    // The 1000L keeps the multiplication in long; in int, 3,000,000 seconds times 1000 would
    // overflow.
    return new Date(seconds * 1000L);
  }

  /**
   * 时间戳转换为秒返回
   *
   * @return 当前时间戳对应的秒级
   */
  public static int currentSeconds() {
    // The seconds value is cast to int.
    return (int) (System.currentTimeMillis() / 1000);
  }


}
