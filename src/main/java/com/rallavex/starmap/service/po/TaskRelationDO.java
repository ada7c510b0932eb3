/*
 * Mutable row holder for a relation from preId to postId, with a Byte type plus operator and time
 * fields.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 任务关系表 task_relation
 */
@Data
public class TaskRelationDO {

    private Long id;

    private Long preId;

    private Long postId;

    private Byte type;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
