/*
 * Maps a ts_tenant row: a tenant's name, string tenant id and global and strategy configuration
 * strings, soft-deleted through is_delete.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@Data
@TableName("ts_tenant")
public class TenantDO extends BaseDO {

    private String name;

    @TableField("tenant_id")
    private String tenantId;

    @TableField("global_config")
    private String globalConfig;

    @TableField("strategy_config")
    private String strategyConfig;

    /**
     * Filled automatically on insert; deletes only set this flag, and generated queries skip rows
     * where it is set.
     */
    @TableField(value = "is_delete", fill = FieldFill.INSERT)
    @TableLogic
    private Boolean isDelete;
}
