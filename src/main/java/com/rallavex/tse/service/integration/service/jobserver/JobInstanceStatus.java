/*
 * Lists job instance states and classifies status strings, matched by exact constant name, as
 * terminal or successful.
 */
package com.rallavex.tse.service.integration.service.jobserver;

import java.util.Objects;

public enum JobInstanceStatus {
  /** * 新任务，未调度 */
  NEW,

  /** * 等待中 */
  WAITING,

  /** * 任务已提交 */
  SUBMITTED,

  /** * 任务运行中 */
  RUNNING,

  /** * 任务执行失败 */
  FAILED,

  /** * 任务执行成功 */
  FINISHED,

  /** * 任务被终止 */
  KILLED,

  /** * 未知状态 */
  UNKNOWN;

  /**
   * FAILED, FINISHED, KILLED and UNKNOWN are terminal, while null or any other text, such as
   * lowercase "finished", is not.
   */
  public static boolean isFinished(String status) {
    return Objects.equals(FAILED.name(), status)
            || Objects.equals(FINISHED.name(), status)
            || Objects.equals(KILLED.name(), status)
            || Objects.equals(UNKNOWN.name(), status);
  }

  public static boolean isSuccess(String status) {
    return Objects.equals(FINISHED.name(), status);
  }
}
