/*
 * MapStruct mapper from a metastore partition column to a VDS partition column DTO, reached
 * through the shared INSTANCE.
 */
package com.rallavex.tse.biz.shared.convert;

import com.rallavex.tse.common.service.facade.dto.VdsPartitionColumnDTO;
import com.rallavex.tse.service.integration.service.metastore.dto.PartitionColumnDTO;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * 数据集数据转换器
 */
@Mapper
public interface DataSetConverter {

    /**
     * Mappers.getMapper finds the implementation by the interface name plus Impl.
     */
    DataSetConverter INSTANCE = Mappers.getMapper(DataSetConverter.class);

    
    /**
     * VDS分区字段转换：PartitionColumnDTO ->  VdsPartitionColumnDTO
     * @param partitionColumnDTO
     * @return
     */
    VdsPartitionColumnDTO convertTo(PartitionColumnDTO partitionColumnDTO);

}
