/*
 * Implements DataSetConverter's single conversion, building the VDS partition column DTO that
 * DataSetConverter.INSTANCE hands out.
 */
package com.rallavex.tse.biz.shared.convert;

import com.rallavex.tse.common.service.facade.dto.VdsPartitionColumnDTO;
import com.rallavex.tse.service.integration.service.metastore.dto.PartitionColumnDTO;

public class DataSetConverterImpl implements DataSetConverter {
    @Override
    public VdsPartitionColumnDTO convertTo(PartitionColumnDTO partitionColumnDTO) {
        // A null input yields null rather than an empty DTO.
        if ( partitionColumnDTO == null ) {
            return null;
        }

        VdsPartitionColumnDTO vdsPartitionColumnDTO = new VdsPartitionColumnDTO();

        return vdsPartitionColumnDTO;
    }
}
