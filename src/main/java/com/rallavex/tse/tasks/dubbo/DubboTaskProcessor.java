/*
 * Runs a DUBBO task by calling a remote method through Dubbo's generic service, using the service,
 * method, group, version, registry address, parameter types and values from the task data.
 * executeTask builds a registry and reference on each run and registers an application config once
 * if none exists. It then substitutes placeholders in each parameter, converts it to its declared
 * class, invokes the method and passes the result to the param transfer as output. A count
 * mismatch or an unknown parameter type returns a failed result, and the reference is destroyed
 * after every attempt.
 */
package com.rallavex.tse.tasks.dubbo;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.exception.ExecutionException;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.core.model.data.ParamDefinitionType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.apache.dubbo.rpc.service.GenericService;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
public class DubboTaskProcessor extends DataBasedTaskProcessor<DubboTaskData> {

    public static final String DUBBO_TASK_TYPE = "DUBBO";

    /**
     * Converts each placeholder-replaced string parameter into its declared class; one instance
     * serves every run.
     */
    private final ObjectMapper paramConvertor = new ObjectMapper();

    public Set<String> supportTaskType() {
        return Collections.singleton(DUBBO_TASK_TYPE);
    }

    @Override
    protected ExecutionResult executeTask(TaskExecutionContext ctx, DubboTaskData dubboTaskData,
        TaskParamTransfer paramTransfer) {
        // Service and method names are required; group, version and registry address are passed on
        // as given, even when null.
        Assert.notNull(dubboTaskData.getServiceName(), "serviceName is null");
        Assert.notNull(dubboTaskData.getMethod(), "method name is null");
        RegistryConfig registry = new RegistryConfig();
        registry.setAddress(dubboTaskData.getRegisterUrl());
        // Not refreshed from the dubbo.registry.* settings, so the registry the task names is used.
        registry.setNeedRefresh(false);
        ReferenceConfig<GenericService> reference = new ReferenceConfig<GenericService>();
        reference.setInterface(dubboTaskData.getServiceName());
        // In generic mode the service's interface class is not needed locally; argument types
        // travel as class names in $invoke.
        reference.setGeneric(Boolean.TRUE.toString());
        reference.setGroup(dubboTaskData.getGroup());
        reference.setVersion(dubboTaskData.getVersion());
        reference.setRegistry(registry);
        // The global application config is registered once, named tse; later runs find it and skip
        // this block.
        if (ApplicationModel.getApplicationConfig() == null) {
            ApplicationConfig applicationConfig = new ApplicationConfig();
            applicationConfig.setName("tse");
            ApplicationModel.getConfigManager().setApplication(applicationConfig);
        }
        GenericService genericService = reference.get();
        try {
            // params[i] is converted to paramsTypes[i], so the counts must match; two types and
            // three values fail here before any conversion.
            if (CollectionUtils.size(dubboTaskData.getParamTypes()) != CollectionUtils.size(dubboTaskData.getParams())) {
                return ExecutionResult.failed().errorMsg("参数类型数量和参数数量不一致").build();
            }

            // An empty list gives a zero-length array, so the method is then invoked with no
            // arguments.
            Object[] params = new Object[CollectionUtils.isEmpty(dubboTaskData.getParams()) ? 0 : dubboTaskData.getParams().size()];
            Class<Object>[] paramsTypes = new Class[CollectionUtils.isEmpty(dubboTaskData.getParamTypes()) ? 0 :
                dubboTaskData.getParamTypes().size()];
            String[] paramsTypeNames = new String[paramsTypes.length];

            for (int i = 0; i < paramsTypes.length; i++) {
                try {
                    paramsTypes[i] = parseClass(dubboTaskData.getParamTypes().get(i));
                    paramsTypeNames[i] = paramsTypes[i].getName();
                } catch (Exception e) {
                    return ExecutionResult.failed().errorMsg(String.format("参数类型[%s]不支持: %s",
                        dubboTaskData.getParamTypes().get(i), e.getMessage())).build();
                }
            }
            for (int i = 0; i < params.length; i++) {
                // Placeholders are filled from the run's context params before conversion, so the
                // same task data can send different values per run.
                String replacedParam = paramTransfer.replaceHolder(dubboTaskData.getParams().get(i), ctx.getParams());
                params[i] = paramConvertor.convertValue(replacedParam, paramsTypes[i]);
            }

            // The collected type names select the remote overload.
            Object object = genericService.$invoke(dubboTaskData.getMethod(), paramsTypeNames, params);
            log.info("调用返回:{}", object);

            paramTransfer.setOutputParam(object, ctx);
            return ExecutionResult.success().build();
        } finally {
            // Runs on every way out once the reference is obtained.
            reference.destroy();
        }
    }

    /**
     * Maps a type name to a class through ParamDefinitionType; a null parse result becomes an
     * ExecutionException, which the caller's loop catches.
     */
    private Class parseClass(String paramType) {
        ParamDefinitionType parse = ParamDefinitionType.parse(paramType);
        if (parse == null) {
            throw new ExecutionException(String.format("解析参数类型异常:%s", paramType));
        }
        return parse.getType();
    }
}
