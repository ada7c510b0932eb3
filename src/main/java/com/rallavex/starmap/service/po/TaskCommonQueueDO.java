/*
 * Mutable row holder with Lombok accessors; fetchTime and the gmt fields are Dates while
 * triggerTime is a Long.
 */
package com.rallavex.starmap.service.po;

import java.util.Date;

import lombok.Data;

/**
 * 通用消息队列表 task_common_queue，triggerTime 为毫秒时间戳
 */
@Data
public class TaskCommonQueueDO {

    private String id;

    private String name;

    private String message;

    private Long triggerTime;

    private String fetchId;

    private Date fetchTime;

    private Date gmtCreate;

    private Date gmtUpdate;
}
