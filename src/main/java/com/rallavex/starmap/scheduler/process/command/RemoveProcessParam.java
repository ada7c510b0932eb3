/*
 * Serializable parameter naming the process instance for a remove command, carried as JSON in the
 * command params.
 */
package com.rallavex.starmap.scheduler.process.command;

import lombok.Data;

/**
 * 移除流程实例参数
 */
@Data
public class RemoveProcessParam implements CommandParam {

    private static final long serialVersionUID = 3583064788166920497L;

    private Long processInstanceId;
}
