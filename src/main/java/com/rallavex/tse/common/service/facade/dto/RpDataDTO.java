/*
 * Names the dataset an RP belongs to, the space that owns that dataset, and a data space ID, all
 * as strings.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class RpDataDTO implements Serializable {

    private static final long serialVersionUID = -8635360202399700989L;
    /**
     * 所属数据集guid
     */
    private String datasetGuid;
    /**
     * 数据集所在空间
     */
    private String datasetOwner;

    /**
     * 数据空间ID
     */
    private String dataspaceId;
}
