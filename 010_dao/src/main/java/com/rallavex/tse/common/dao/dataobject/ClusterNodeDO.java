package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * 集群节点
 */
@Data
@TableName("ts_cluster_node")
public class ClusterNodeDO extends BaseDO {

    private static final long serialVersionUID = -1138467203596315902L;

    private String host;

    private Integer port;

    /**
     * MASTER 或 WORKER
     */
    private String role;

    private Byte status;

    private Date lastHeartbeat;
}
