/*
 * Serializable partition column DTO that declares no fields besides its serialVersionUID.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import java.io.Serializable;

/**
 * 分区字段
 */
public class PartitionColumnDTO implements Serializable {

    private static final long serialVersionUID = 4719023566810270218L;
}
