/*
 * Converts between JSON text and Java objects through one shared Jackson mapper, which a static
 * block configures once. The typed readers (Class, JavaType, TypeReference) share the same
 * pattern: blank input returns null, and a parse failure is rethrown as an unchecked
 * RuntimeException. Its message includes the full input and the target type. toList and toMap only
 * build the target type and hand it to these readers.
 */
package com.rallavex.starmap.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * JSON工具类
 */
public final class JsonUtils {

  private JsonUtils() {
  }

  /**
   * One mapper is reused by every call, so a change to its settings affects all conversions.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  static {
    // JSON fields with no matching Java property are ignored instead of failing the read.
    OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Properties that are null are left out of the generated JSON.
    OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }

  /**
   * 从JSON中提取.
   */
  public static <T> T toObject(String json, Class<T> tClass) {
    // Whatever StringUtils.isBlank treats as blank returns null without parsing.
    if (StringUtils.isBlank(json)) {
      return null;
    }
    try {
      return OBJECT_MAPPER.readValue(json, tClass);
    } catch (JsonProcessingException e) {
      // The checked parse exception becomes unchecked, so callers need no throws clause; the input
      // text is put into the message.
      throw new RuntimeException("json to object fail:" + json + " class:" + tClass, e);
    }
  }

  /**
   * 从JSON中提取List.
   */
  public static <T> List<T> toList(String json, Class<T> tClass) {
    // Builds an ArrayList-of-T type so that Jackson binds each element to tClass rather than to a
    // generic map.
    CollectionType listType = OBJECT_MAPPER.getTypeFactory()
        .constructCollectionType(ArrayList.class, tClass);
    // Delegates to the JavaType overload, which handles blank input and parse failures.
    return toObject(json, listType);
  }

  /**
   * 从JSON中提取Map
   */
  public static <K, V> Map<K, V> toMap(String json, TypeReference<Map<K, V>> valueTypeRef) {
    // The TypeReference keeps the key and value types, which type erasure would otherwise lose.
    return toObject(json, valueTypeRef);
  }

  /**
   * 从JSON中提取对象.
   */
  public static <T> T toObject(String json, JavaType javaType) {
    if (StringUtils.isBlank(json)) {
      return null;
    }
    try {
      return OBJECT_MAPPER.readValue(json, javaType);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("json to object fail:" + json + " type:" + javaType.getTypeName(),
          e);
    }
  }

  /**
   * 从JSON字节中提取对象.
   */
  private static <T> T toObject(byte[] bytes, JavaType javaType) {
    // A null or zero-length array returns null; IOException is caught because reading from bytes
    // declares it.
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try {
      return OBJECT_MAPPER.readValue(bytes, javaType);
    } catch (IOException e) {
      // The message lists the raw bytes as numbers, not as decoded text.
      throw new RuntimeException(
          "json to object fail:" + Arrays.toString(bytes) + " type:" + javaType.getTypeName(), e);
    }
  }

  /**
   * 从JSON中提取对象.
   */
  public static <T> T toObject(String json, TypeReference<T> valueTypeRef) {
    if (StringUtils.isBlank(json)) {
      return null;
    }
    try {
      return OBJECT_MAPPER.readValue(json, valueTypeRef);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(
          "json to object fail:" + json + " type:" + valueTypeRef.getType()
              .getTypeName(), e);
    }
  }

  /**
   * 从JSON字节中提取对象.
   */
  private static <T> T toObject(byte[] bytes, TypeReference<T> valueTypeRef) {
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try {
      return OBJECT_MAPPER.readValue(bytes, valueTypeRef);
    } catch (IOException e) {
      throw new RuntimeException("json to object fail:" + Arrays.toString(bytes) + " type:"
          + valueTypeRef.getType()
          .getTypeName(), e);
    }
  }

  /**
   * 转化成JSON.
   */
  public static String toString(Object object) {
    // A null object returns null, not the JSON text "null".
    if (object == null) {
      return null;
    }
    try {
      return OBJECT_MAPPER.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("to json string fail:" + object, e);
    }
  }
}
