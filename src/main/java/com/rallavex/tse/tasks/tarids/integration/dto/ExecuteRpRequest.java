/*
 * Request body that names an rp, gives its changed source partitions and lists schedule business
 * times.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import lombok.Data;

import java.util.List;

@Data
public class ExecuteRpRequest {

    private String rpId;
    private com.alibaba.fastjson.JSONArray sourceTableChangedPartitions;
    private List<String> scheduleBizTimes;

}
