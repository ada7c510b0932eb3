/*
 * Outcome of a command: a success flag and a result map that ProcessExecutor copies onto the
 * instance when the map is not empty.
 */
package com.rallavex.starmap.scheduler.process;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 命令处理结果
 */
@Data
public class ProcessResult {

    private boolean success;

    private Map<String, Object> resultData = new HashMap<>();

    public ProcessResult() {
    }

    public ProcessResult(boolean success) {
        this.success = success;
    }
}
