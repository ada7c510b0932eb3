/*
 * Maps one row of ts_reflection_task through MyBatis-Plus, linking a task id to a reflection id, a
 * dataset guid and a free-form data string. Rows are soft-deleted through the is_delete flag, and
 * the COL_ constants give column names for building query wrappers by string.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

@Data
@TableName("ts_reflection_task")
public class ReflectionTask extends BaseDO {

    private static final long serialVersionUID = -395766994457636348L;

    /**
     * The database assigns the id on insert by auto-increment, so leave it null when inserting.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField(value = "task_id")
    private Long taskId;

    @TableField(value = "reflection_id")
    private String reflectionId;

    @TableField(value = "dataset_guid")
    private String datasetGuid;

    /**
     * Backticks make SQL read data as a quoted identifier rather than a keyword.
     */
    @TableField(value = "`data`")
    private String data;

    @TableField(value = "delete_operator")
    private String deleteOperator;

    @TableField("gmt_delete")
    private Date gmtDelete;

    /**
     * Filled automatically on insert; as the logical-delete flag, a delete only sets it and
     * generated queries skip rows where it is set.
     */
    @TableField(value = "is_delete", fill = FieldFill.INSERT)
    @TableLogic
    private Boolean isDelete;

    public static final String COL_ID = "id";

    public static final String COL_TASK_ID = "task_id";

    public static final String COL_REFLECTION_ID = "reflection_id";

    public static final String COL_DATASET_GUID = "dataset_guid";

    public static final String COL_DATA = "data";

    /**
     * create_operator, update_operator, gmt_create and gmt_update have no field in this class.
     */
    public static final String COL_CREATE_OPERATOR = "create_operator";

    public static final String COL_UPDATE_OPERATOR = "update_operator";

    public static final String COL_DELETE_OPERATOR = "delete_operator";

    public static final String COL_GMT_CREATE = "gmt_create";

    public static final String COL_GMT_UPDATE = "gmt_update";

    public static final String COL_GMT_DELETE = "gmt_delete";

    public static final String COL_IS_DELETE = "is_delete";
}
