/*
 * Serializable parameter naming the process instance for a recover command, carried as JSON in the
 * command params.
 */
package com.rallavex.starmap.scheduler.process.command;

import lombok.Data;

/**
 * 恢复流程实例参数
 */
@Data
public class RecoverProcessParam implements CommandParam {

    private static final long serialVersionUID = -6934446371312917725L;

    private Long processInstanceId;
}
