package com.rallavex.starmap.scheduler.process.command;

import java.io.Serializable;

/**
 * 命令参数标记接口
 */
public interface CommandParam extends Serializable {
}
