/*
 * Deletes the stored metadata of a process instance by delegating to the logic that matches its
 * process task type. The "processTaskType" entry of the instance param decides the type: MERGEABLE
 * instances use the MERGEABLE logic, and all others use the STATIC logic. setServiceFactory must
 * run first.
 */
package com.rallavex.starmap.scheduler.process.processor;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessContext;
import com.rallavex.starmap.scheduler.process.ProcessResult;
import com.rallavex.starmap.scheduler.process.Processor;
import com.rallavex.starmap.scheduler.process.ServiceFactoryAware;
import com.rallavex.starmap.scheduler.process.command.RemoveProcessParam;
import com.rallavex.starmap.service.config.StarmapServiceFactory;

import java.util.Objects;

public class RemoveProcessProcessor extends BaseTaskProcessor implements ServiceFactoryAware, Processor<RemoveProcessParam> {

    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public ProcessResult process(ProcessContext<RemoveProcessParam> processContext) {
        TaskProcessInstance processInstance = starmapServiceFactory.getTaskProcessInstanceService()
            .getById(processContext.getParam().getProcessInstanceId());
        Object processTaskType = processInstance.getParam().get("processTaskType");
        // This compares against the enum name as a string, so only an exact "MERGEABLE" value
        // matches; a missing key gives null, which falls through to STATIC.
        if (Objects.equals(processTaskType, ProcessTaskType.MERGEABLE.name())) {
            getTaskContextFactory().getLogic(ProcessTaskType.MERGEABLE).removeProcessMeta(processInstance.getId());
        } else {
            getTaskContextFactory().getLogic(ProcessTaskType.STATIC).removeProcessMeta(processInstance.getId());

        }
        return new ProcessResult();
    }


    @Override
    public RemoveProcessParam parseParam(ProcessCommand command) {
        // Converts the command's JSON params into the removal parameters.
        return JsonUtils.toObject(command.getParams(), RemoveProcessParam.class);
    }

    @Override
    public void setServiceFactory(StarmapServiceFactory starmapServiceFactory) {
        this.starmapServiceFactory = starmapServiceFactory;
    }
}
