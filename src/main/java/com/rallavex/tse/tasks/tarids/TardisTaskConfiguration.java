/*
 * Provides the Tardis adapter, the task observer and five task processors as beans, each created
 * with new so that Spring injects their @Resource fields. After injection, afterPropertiesSet
 * makes sure the system management task exists. It looks the task up by its fixed tenant and guid
 * and, only when none is found, adds it with a mergeable strategy and an interval schedule that is
 * switched on.
 */
package com.rallavex.tse.tasks.tarids;

import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.tasks.tarids.integration.TardisEngineAdapter;
import com.rallavex.tse.tasks.tarids.integration.impl.TardisEngineAdapterImpl;
import com.dtflys.forest.springboot.annotation.ForestScan;

import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when tardis.airengine.host is set. It registers the Tardis processors and the Forest
 * clients in the integration package.
 */
@Configuration
@ConditionalOnProperty("tardis.airengine.host")
@ForestScan(basePackages = "com.rallavex.tse.tasks.tarids.integration")
public class TardisTaskConfiguration implements InitializingBean {

    /**
     * This fixed tenant and guid identify the single system management task. The startup lookup
     * uses them, so an existing task is never added again.
     */
    public static final String TARDIS_SYSTEM_TENANT = "TardisSystemTenant";
    public static final String TARDIS_MANAGE_TASK = "TardisTaskManageTask";

    /**
     * Used in afterPropertiesSet, which Spring calls only after this field is injected, so the
     * startup lookup can rely on it.
     */
    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Bean
    public TardisEngineAdapter tardisEngineAdapter(){
        // The processors receive this instance through their @Resource adapter fields.
        return new TardisEngineAdapterImpl();
    }

    @Bean
    public TardisTaskObserver tardisTaskObserver(){
        return new TardisTaskObserver();
    }

    @Bean
    public TardisRPTaskProcessor tardisRPTaskProcessor(){
        return new TardisRPTaskProcessor();
    }

    @Bean
    public TardisTableTaskProcessor tardisTableTaskProcessor(){
        return new TardisTableTaskProcessor();
    }

    @Bean
    public TardisExportTaskProcessor tardisExportTaskProcessor(){
        return new TardisExportTaskProcessor();
    }

    @Bean
    public TableDataQualityTaskProcessor tardisDataQualityTaskProcessor(){
        return new TableDataQualityTaskProcessor();
    }


    @Bean
    public TardisTaskManageTaskProcessor tardisTaskManageProcessor(){
        return new TardisTaskManageTaskProcessor();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Looked up by tenant and guid; the workspace id is set to the same tenant value when the
        // task is created.
        Task existTask = starmapServiceFactory.getTaskService().getByGuid(TARDIS_SYSTEM_TENANT, TARDIS_MANAGE_TASK);
        if (Objects.isNull(existTask)) {
            Task task = new Task();
            task.setTenantId(TARDIS_SYSTEM_TENANT);
            task.setWorkspaceId(TARDIS_SYSTEM_TENANT);
            task.setGuid(TARDIS_MANAGE_TASK);
            // This type matches the one TardisTaskManageTaskProcessor reports from
            // supportTaskType, which ties the scheduled task to that processor.
            task.setType(TardisTaskType.TARDIS_TASK_MANAGE);

            StrategyConfig strategyConfig = new StrategyConfig();
            strategyConfig.setProcessTaskType(ProcessTaskType.MERGEABLE);
            task.setStrategyConfig(strategyConfig);

            ScheduleConfig scheduleConfig = new ScheduleConfig();
            scheduleConfig.setScheduleType(TaskScheduleType.INTERVAL);
            scheduleConfig.setSwitchFlag(true);
            ScheduleConfig.IntervalConfig intervalConfig = new ScheduleConfig.IntervalConfig();
            intervalConfig.setTimeUnit(ScheduleConfig.TimeUnit.HOUR);
            // With the HOUR unit, this runs the task every 12 hours.
            intervalConfig.setIntervalCnt(12);
            scheduleConfig.setConfig(intervalConfig);
            // Runs only when the task is absent, so changing the strategy or schedule here does
            // not alter a task that already exists.
            starmapServiceFactory.getTaskService().addTask(task, scheduleConfig, CollectionUtils.emptyList());
        }
    }
}
