/*
 * Maps the ts_dataset table. Besides BaseDO's audit fields, it holds the logic-delete flag
 * isDelete and the gmt_delete and delete_operator columns that the custom delete SQL writes.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 一个dataset的数据结构，一体化dataset表
 *
 */
@Data
@TableName(value = "ts_dataset")
public class DatasetDO extends BaseDO {

	private static final long serialVersionUID = 1821115234036771646L;

	@TableField("dataset_guid")
	private String datasetGuid;
	@TableField("partition_info")
	private String partitionInfo;
	@TableField("type")
	private String type;
	@TableField("delete_operator")
	private String deleteOperator;
	@TableField("gmt_delete")
	private Date gmtDelete;
	/**
	 * Filled on insert by DataAutoFill with the parsed not-deleted value, overriding whatever the
	 * caller set.
	 */
	@TableField(fill = FieldFill.INSERT, value = "is_delete")
	@TableLogic
	private Boolean isDelete;

	public static final String COL_DATASET_GUID = "dataset_guid";
}
