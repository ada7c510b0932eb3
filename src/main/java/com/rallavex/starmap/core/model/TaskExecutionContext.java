/*
 * Serializable Lombok bean that carries one task execution's identity, trigger and check times,
 * input and delivered parameters, extra options and its task instance.
 */
package com.rallavex.starmap.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import lombok.Data;

@Data
public class TaskExecutionContext implements Serializable {

  private static final long serialVersionUID = 1523695947878144056L;

  private String id;

  private List<Long> processInstanceIds;

  private Long taskId;

  private String parallelNo;

  private String taskType;

  private Task task;

  private Date triggerTime;

  private Date lastCheckTime;

  /** 上下文处理参数 */
  private TaskExecutionParam params;

  private TaskExecutionParam deliverParams;

  /** 上下文附加信息 */
  private Map<String, String> options;

  /** 运行实例内容 */
  private TaskInstance taskInstance;

  private Long taskInstanceId;

  private String operator;

  private ProcessTaskType processTaskType;

  /**
   * Each new context gets a random UUID id and empty params, deliverParams and options, so callers
   * can add entries without null checks; all other fields start as null.
   */
  public TaskExecutionContext() {
    this.id = UUID.randomUUID().toString();
    this.params = new TaskExecutionParam();
    this.deliverParams = new TaskExecutionParam();
    this.options = new HashMap<>();
  }
}
