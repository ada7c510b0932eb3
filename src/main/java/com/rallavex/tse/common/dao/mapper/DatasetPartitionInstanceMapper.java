/*
 * Maps DatasetPartitionInstance rows with generic CRUD, chunked batch insert and one custom
 * lookup.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.DatasetPartitionInstance;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DatasetPartitionInstanceMapper extends BaseMapper<DatasetPartitionInstance>, TseMapper<DatasetPartitionInstance> {

    /**
     * This method has no SQL annotation, so its statement is defined elsewhere and must name the
     * two lists taskIds and partitions.
     */
    List<DatasetPartitionInstance> listByGuidAndPartition(@Param("taskIds") List<Long> taskIds,
                                                            @Param("partitions")List<String> partitions);
}
