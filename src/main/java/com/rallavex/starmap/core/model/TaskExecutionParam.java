/*
 * Holds execution parameters as two maps of named parameter maps: process entries keyed by the
 * process id as a string, and custom entries keyed by caller-chosen names. The single-entry adders
 * and addAllCustomParam overwrite existing keys, while addProcessParams and addParams only fill
 * missing keys, so values already present win.
 */
package com.rallavex.starmap.core.model;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import lombok.Data;

/**
 * 执行时上下文参数， 包括输入输出
 */
@Data
public class TaskExecutionParam implements Serializable {

  private static final long serialVersionUID = -5852331915967963985L;

  private Map<String, Map<String, Object>> processParams;

  private Map<String, Map<String, Object>> customParams;

  public TaskExecutionParam() {
    this.processParams = new HashMap<>();
    this.customParams = new HashMap<>();
  }

  public void addParam(Long processId, Map<String, Object> params) {
    // String.valueOf turns the id 12 into the key "12" and a null id into the key "null".
    this.processParams.put(String.valueOf(processId), params);
  }

  public void addCustomParam(String key, Map<String, Object> params) {
    this.customParams.put(key, params);
  }

  public void addAllCustomParam(final Map<String, Map<String, Object>> customParams) {
    if (CollectionUtils.isNotEmpty(customParams)) {
      // Unlike the merges below, putAll replaces custom entries that already share a key.
      this.customParams.putAll(customParams);
    }
  }

  @JsonIgnore
  public boolean isEmpty() {
    return this.processParams.isEmpty() && this.customParams.isEmpty();
  }

  public void addProcessParams(final Map<String, Map<String, Object>> processParams) {
    // A null argument throws NullPointerException here, since no null check guards the loop.
    for (Entry<String, Map<String, Object>> processParam : processParams.entrySet()) {
      this.processParams.putIfAbsent(processParam.getKey(), processParam.getValue());
    }
  }

  public void addParams(final TaskExecutionParam params) {
    if (Objects.nonNull(params)) {
      // putIfAbsent keeps existing values: if key "1" is already present, an incoming "1" entry is
      // ignored.
      for (Entry<String, Map<String, Object>> processParam : params.getProcessParams().entrySet()) {
        this.processParams.putIfAbsent(processParam.getKey(), processParam.getValue());
      }
      for (Entry<String, Map<String, Object>> customParam : params.getCustomParams().entrySet()) {
        this.customParams.putIfAbsent(customParam.getKey(), customParam.getValue());
      }
    }
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("customParams", customParams);
    map.put("processParams", processParams);
    return map;
  }
}
