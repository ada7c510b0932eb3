/*
 * Serializable holder of a guid string, a dataset type and a list of partition columns, with
 * Lombok-generated accessors.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class Table implements Serializable {

    private static final long serialVersionUID = 2030037142066605398L;

    private String guid;

    /**
     * dataset type
     */
    private String datasetType;

    /**
     * partition
     */
    private List<PartitionColumnDTO> partitionColumns;
}
