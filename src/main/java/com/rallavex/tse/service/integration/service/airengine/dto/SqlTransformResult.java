/*
 * Carries the outcome of an SQL transform request: a success flag with failure text, the rewritten
 * dialect SQL, the RPs and physical datasets it used, and a code.
 */
package com.rallavex.tse.service.integration.service.airengine.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SqlTransformResult implements Serializable {

  private static final long serialVersionUID = 6335812354551047309L;
  /** 请求转换是否成功 */
  private boolean reqSuccess;
  /** 失败信息 */
  private String failMsg;
  /** 转换、改写后的SQL */
  private String dialectSql;
  /** 涉及到的RP */
  private List<String> usedRPs;
  /** 涉及到的物理表 */
  private List<String> usedPhysicalDatasets;
  /** 转换SQL时的Code */
  private Integer code;
}
