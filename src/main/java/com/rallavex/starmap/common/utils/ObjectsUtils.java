/*
 * Calls the setter with the default only when the getter returns null, and the default supplier
 * runs only in that case.
 */
package com.rallavex.starmap.common.utils;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ObjectsUtils {
  public static <T> void putIfAbsent(Supplier<T> getter,
      Consumer<T> setter, Supplier<T> defaultProvider) {
    if (Objects.isNull(getter.get())) {
      setter.accept(defaultProvider.get());
    }
  }
}
