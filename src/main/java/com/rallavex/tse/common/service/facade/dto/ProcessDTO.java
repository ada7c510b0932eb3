/*
 * Holds one process record: ownership ids, name, status, free-form data, a failure and stop
 * strategy, plugin settings, operator names and timestamps, with Lombok-generated accessors.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;
import lombok.ToString;

import java.util.Date;
import java.util.Map;

@Data
public class ProcessDTO {

    private Long id;

    private String tenantId;

    private String workspaceId;

    private String name;

    /**
     * Boxed Byte, so status may be null as well as any byte value.
     */
    private Byte status;

    private Map<String, Object> data;

    private ProcessStrategy strategyConfig;

    /**
     * Static nested class, so it can be built without a ProcessDTO instance.
     */
    @ToString
    @Data
    public static class ProcessStrategy {
        private String strategyOnTaskFailed;
        private String strategyOnTaskStopped;
        /**
         * Boxed Boolean: null is distinct from false.
         */
        private Boolean enableParallel;
    }

    private Map<String, Object> pluginConfig;

    private String createOperator;

    private String updateOperator;

    private String deleteOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
