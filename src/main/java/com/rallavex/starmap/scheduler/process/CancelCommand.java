/*
 * Serializable holder for a cancel request, naming the process instance to stop and the operator;
 * Lombok @Data supplies its accessors.
 */
package com.rallavex.starmap.scheduler.process;

import java.io.Serializable;

import lombok.Data;

/**
 * 取消（停止）流程实例的命令
 */
@Data
public class CancelCommand implements Serializable {

    private static final long serialVersionUID = 2202386010612426716L;

    private Long processInstanceId;

    private String operator;
}
