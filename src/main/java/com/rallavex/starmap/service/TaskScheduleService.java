package com.rallavex.starmap.service;

import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.service.mybatis.TransactionSession;

import java.util.List;

/**
 * 任务调度服务
 */
public interface TaskScheduleService {

    /**
     * 根据id获取调度配置
     * @param scheduleId
     * @return
     */
    ScheduleConfig getById(Long scheduleId);

    /**
     * 任务调度开关
     * @param operator
     * @param taskId
     * @param scheduleConfig
     * @return
     */
    int switchTaskSchedule(String operator, Long taskId, ScheduleConfig scheduleConfig);


    /**
     * 任务调度开关
     * @param id
     * @param enable
     * @return
     */
    int switchTaskSchedule(Long id, Boolean enable);

    /**
     * 任务调度开关
     *  @param session
     * @param id
     * @param enable
     * @return
     */
    int switchTaskSchedule(TransactionSession session,
                           Long id, Boolean enable);

    /**
     * 根据任务流程Id查询调度配置
     * @param processId
     * @return
     */
    List<ScheduleConfig> listByProcessId(Long processId);

    /**
     * 添加调度配置
     * @param session
     * @param scheduleConfigs
     * @throws StarmapException
     */
    void addScheduleConfig(TransactionSession session,
                           List<ScheduleConfig> scheduleConfigs, String operator)
            throws StarmapException;

    /**
     * 删除调度配置
     * @param session
     * @param scheduleConfig
     * @param lastUpdateUser
     */
    void deleteSchedule(TransactionSession session, ScheduleConfig scheduleConfig, String lastUpdateUser);

    /**
     * 删除调度配置
     * @param scheduleConfig
     * @param lastUpdateUser
     * @throws StarmapException
     */
    void deleteSchedule(ScheduleConfig scheduleConfig, String lastUpdateUser) throws StarmapException;


    /**
     * 计算下次执行时间
     * @param noLaterThen
     * @param batchTriggerCount
     * @param misfireThresholdSeconds
     * @return
     * @throws StarmapException
     */
    List<TaskQuartzTrigger> selectNextTriggers(long noLaterThen, int batchTriggerCount, long misfireThresholdSeconds) throws StarmapException;

    /**
     * 更新触发记录的下次执行时间
     * @param trigger
     */
    void updateNextTrigger(TaskQuartzTrigger trigger);


    /**
     * 查询错过触发的记录
     * @param maxConsumers
     * @param gracefulSeconds
     * @return
     */
    List<TaskQuartzTrigger> selectMisfiredTriggers(int maxConsumers, int gracefulSeconds);

    /**
     * 更新定时任务触发器状态
     * @param triggerId
     * @param triggerState
     */
    void updateQuartzTriggerStatus(Long triggerId, Byte triggerState, String lastUpdateUser);
}
