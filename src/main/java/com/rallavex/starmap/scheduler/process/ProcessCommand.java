/*
 * Serializable scheduling command holding the target process instance id, command type, trigger
 * type, tenant, operator, remark and a JSON string of parameters. The builder fills a single
 * instance through its setters and turns a typed CommandParam into that JSON string.
 * ProcessExecutor later has the Processor for the command type parse the string back with
 * parseParam.
 */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.process.command.CommandParam;
import com.rallavex.starmap.scheduler.process.command.CommandType;

import java.io.Serializable;

import lombok.Data;

/**
 * 调度命令，params 为命令参数的 JSON
 */
@Data
public class ProcessCommand implements Serializable {

    private static final long serialVersionUID = -2833469327036342317L;

    /**
     * 流程实例 id，为空（或 0）时由执行器新建流程实例
     */
    private Long id;

    private CommandType commandType;

    private TaskScheduleType triggerType;

    private String tenantId;

    private String operator;

    private String remark;

    /**
     * JSON text of a CommandParam; when a new instance is created, ProcessExecutor also reads it
     * as a map into that instance's param.
     */
    private String params;

    public static ProcessCommandBuilder builder() {
        return new ProcessCommandBuilder();
    }

    public static class ProcessCommandBuilder {
        /**
         * One command per builder, and build returns this same object, so any setter called on the
         * builder after build still changes the returned command.
         */
        private final ProcessCommand command = new ProcessCommand();

        public ProcessCommandBuilder id(Long id) {
            command.setId(id);
            return this;
        }

        public ProcessCommandBuilder commandType(CommandType commandType) {
            command.setCommandType(commandType);
            return this;
        }

        public ProcessCommandBuilder triggerType(TaskScheduleType triggerType) {
            command.setTriggerType(triggerType);
            return this;
        }

        public ProcessCommandBuilder tenantId(String tenantId) {
            command.setTenantId(tenantId);
            return this;
        }

        public ProcessCommandBuilder operator(String operator) {
            command.setOperator(operator);
            return this;
        }

        public ProcessCommandBuilder remark(String remark) {
            command.setRemark(remark);
            return this;
        }

        public ProcessCommandBuilder commandParam(CommandParam commandParam) {
            // Replaces any earlier params with the JSON of commandParam.
            command.setParams(JsonUtils.toString(commandParam));
            return this;
        }

        public ProcessCommand build() {
            return command;
        }
    }
}
