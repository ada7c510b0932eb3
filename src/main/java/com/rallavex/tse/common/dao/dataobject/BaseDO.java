package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Fill annotations decide which DataAutoFill fills apply: INSERT fields on insert only,
 * INSERT_UPDATE fields on both. The id is assigned by the database.
 */
@Data
public class BaseDO implements Serializable {

    private static final long serialVersionUID = 6446708958653310738L;
    @TableId(type = IdType.AUTO)
    private Long id;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date gmtUpdate;
    @TableField(fill = FieldFill.INSERT)
    private Date gmtCreate;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private String updateOperator;
    @TableField(fill = FieldFill.INSERT)
    private String createOperator;
}
