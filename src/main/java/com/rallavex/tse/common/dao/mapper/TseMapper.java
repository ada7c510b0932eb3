package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.util.PageUtils;

import java.util.Collection;
import java.util.List;

public interface TseMapper<T> {

    /**
     * Caps the rows per insertBatchSomeColumn call.
     */
    int limit = 1000;

    /**
     * 批量insert
     *
     * @param entityList 实体列表
     * @return 插入行数
     */
    int insertBatchSomeColumn(Collection<T> entityList);

    /**
     * 批量insert，每次最多插入1000条
     *
     * @param entityList 实体列表
     * @return 插入行数
     */
    default int insertBatch(List<T> entityList) {
        int count = 0;
        // For example, 2500 entities become pages of 1000, 1000 and 500, so there are three
        // inserts.
        List<List<T>> pages = PageUtils.toPages(entityList, limit);
        for (List<T> page : pages) {
            count += insertBatchSomeColumn(page);
        }
        return count;
    }
}
