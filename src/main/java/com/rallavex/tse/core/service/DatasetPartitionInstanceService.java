package com.rallavex.tse.core.service;

/**
 * 数据集分区实例服务（ts_dataset_partition_instance）
 */
public interface DatasetPartitionInstanceService {
}
