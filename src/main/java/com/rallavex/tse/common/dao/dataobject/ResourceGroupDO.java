/*
 * Maps a ts_resource_group row: a tenant's named resource group with a match priority and rule and
 * schedule settings held as strings, soft-deleted through is_delete.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
@TableName("ts_resource_group")
public class ResourceGroupDO extends BaseDO implements Serializable {

    private static final long serialVersionUID = -1501830533654381445L;

    /**
     * Fields without TableField rely on MyBatis-Plus's default camel-case to underscore naming, so
     * matchPriority maps to match_priority.
     */
    private String tenantId;

    private String name;

    private String description;

    private Integer matchPriority;

    private String ruleConfig;

    private String scheduleConfig;

    private String deleteOperator;

    @TableField("gmt_delete")
    private Date gmtDelete;

    @TableField(value = "is_delete", fill = FieldFill.INSERT)
    @TableLogic
    private Boolean isDelete;
}
