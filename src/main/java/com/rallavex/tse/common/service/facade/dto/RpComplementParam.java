/*
 * Describes one starting RP for a complement run: the source table and its partition field, the
 * partition values as JSON objects, and the periods to fill.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class RpComplementParam implements Serializable {

    private static final long serialVersionUID = -30435302133973382L;

    /**
     * RP ID
     */
    private String     rpId;
    /**
     * 源表guid.
     */
    private String     sourceTableGuid;
    /**
     * 源表补数的分区值，会有多个
     */
    private List<JSONObject> sourceTablePartitions;

    /**
     * 源表补数的分区字段名
     */
    private String sourceTablePartitionField;

    /**
     * 需要补数的周期，会有多个
     */
    private List<String> periods;
}
