/*
 * Holds the key name for a partition's creation time field.
 */
package com.rallavex.tse.service.integration.service.metastore;

public class MetaDatasetConstant {

  /** 分区创建时间字段 */
  public static final String PARTITION_CREATE_TIME="partitionCreateTime";


}
