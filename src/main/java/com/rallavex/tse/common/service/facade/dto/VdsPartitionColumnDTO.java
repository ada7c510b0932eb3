/*
 * Serializable bean describing a partition column by name, type, format, a partition-type byte,
 * index and related column guids, with accessors generated by Lombok.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class VdsPartitionColumnDTO implements Serializable {

    private static final long serialVersionUID = -5229326299549214004L;

    private String name;

    private String type;

    private String format;

    private Byte partitionType;

    private Integer index;


    private List<String> relColumnGuids;
}
