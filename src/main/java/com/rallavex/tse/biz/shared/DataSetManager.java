package com.rallavex.tse.biz.shared;

/**
 * 数据集管理器接口
 */
public interface DataSetManager {
}
