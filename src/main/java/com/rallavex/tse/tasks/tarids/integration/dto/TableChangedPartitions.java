/*
 * Serializable Lombok holder that pairs a source table's full path list with a fastjson array of
 * its changed partitions.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TableChangedPartitions implements Serializable {
    private static final long serialVersionUID = -3583070338511917239L;
    private List<String> sourceTableFullPath;

    private com.alibaba.fastjson.JSONArray changedPartitions;
}
