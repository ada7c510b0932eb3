package com.rallavex.tse.service.integration.service.metastore.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 分区字段
 */
@Data
public class PartitionColumnDTO implements Serializable {

    private static final long serialVersionUID = 4719023566810270218L;

    private String name;

    private String type;

    private String format;

    /**
     * 分区类型，见 PartitionType
     */
    private Byte partitionType;

    private Integer index;

    private List<String> relColumnGuids;
}
