/*
 * Maps ts_dataset_partition_instance rows holding a partition value with task and task instance
 * ids. It has no @TableLogic field, so DataAutoFill sets no delete flag on insert.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName(value = "ts_dataset_partition_instance")
public class DatasetPartitionInstance extends BaseDO {

    /**
     * Redeclares id with an explicit column name, keeping database-assigned keys as in BaseDO.
     */
    @TableId(type = IdType.AUTO, value = "id")
    private Long id;

    @TableField(value = "task_id")
    private Long taskId;

    @TableField(value = "guid")
    private String guid;

    @TableField(value = "task_instance_id")
    private Long taskInstanceId;

    @TableField(value = "partition_value")
    private String partitionValue;

    /**
     * Unlike gmtCreate, which DataAutoFill sets at insert, this field carries no fill and keeps
     * whatever the caller sets.
     */
    @TableField(value = "partition_create_time")
    private Date partitionCreateTime;

    // meta fields
    public static final String COL_ID = "id";
    /**
     * Column names for building query conditions. COL_CREATE_OPERATOR through COL_GMT_UPDATE have
     * no field in this class and correspond by name to BaseDO's audit fields.
     */
    public static final String COL_TASK_ID = "task_id";
    public static final String COL_GUID = "guid";
    public static final String COL_TASK_INSTANCE_ID = "task_instance_id";
    public static final String COL_PARTITION_VALUE = "partition_value";
    public static final String COL_CREATE_OPERATOR = "create_operator";
    public static final String COL_UPDATE_OPERATOR = "update_operator";
    public static final String COL_GMT_CREATE = "gmt_create";
    public static final String COL_GMT_UPDATE = "gmt_update";
    public static final String COL_PARTITION_CREATE_TIME = "partition_create_time";
}
