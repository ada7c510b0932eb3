/*
 * Stores task schedule configurations and keeps one trigger row for each enabled cron or interval
 * schedule; a polling scheduler claims these rows, moves them on to their next time and marks them
 * complete. Writes that touch both tables run in one transaction, either opened here through
 * sessionFactory.useTransaction or passed in by the caller, while plain reads use the factory's
 * own mappers. When a schedule changes, its trigger is deleted first and then rebuilt by
 * addQuartzTrigger if the switch is on; that method computes the first fire time and the status.
 * selectNextTriggers claims due triggers by marking them MISFIRED or EXECUTING, attaches each
 * trigger's schedule and drops triggers whose schedule no longer exists.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskQuartzTrigger;
import com.rallavex.starmap.core.model.TaskQuartzTriggerStatus;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.TaskScheduleService;
import com.rallavex.starmap.service.exception.SchedulerException;
import com.rallavex.starmap.service.exception.ServiceErrorCode;
import com.rallavex.starmap.service.mapper.TaskQuartzScheduleMapper;
import com.rallavex.starmap.service.mapper.TaskQuartzTriggerMapper;
import com.rallavex.starmap.service.model.convert.TaskQuartzScheduleConverter;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.mybatis.TransactionSession;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskQuartzScheduleDO;
import com.rallavex.starmap.service.po.TaskQuartzTriggerDO;
import com.rallavex.starmap.service.quartz.TriggerUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduleServiceImpl implements TaskScheduleService {

    private static final Logger log = LoggerFactory.getLogger(TaskScheduleServiceImpl.class);

    /**
     * Gives mappers for single statements and transactions through useTransaction; the class keeps
     * no other state.
     */
    private final SessionFactory sessionFactory;

    public TaskScheduleServiceImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public ScheduleConfig getById(Long scheduleId) {
        TaskQuartzScheduleDO taskQuartzScheduleDO = sessionFactory.getTaskQuartzScheduleMapper()
                                                                  .selectByPrimaryKey(scheduleId);
        return TaskQuartzScheduleConverter.INSTANCE.scheduleToModel(taskQuartzScheduleDO);
    }

    @Override
    public int switchTaskSchedule(String tenantId, Long taskId, ScheduleConfig scheduleConfig) {
        AssertUtils.notNull(scheduleConfig.getId(), " schedule config id is null");
        // A config sent without a switch flag counts as switched on, so the check inside the
        // transaction adds a trigger for it.
        ObjectsUtils.putIfAbsent(scheduleConfig::getSwitchFlag, scheduleConfig::setSwitchFlag, () -> true);
        // Loaded before the update, so it still holds the row's old values when the transaction
        // runs.
        final ScheduleConfig existSchedule = this.get(scheduleConfig.getId());
        AssertUtils.notNull(existSchedule, " schedule config not exist");
        // The task lookup runs outside the transaction that follows.
        TaskDO task = sessionFactory.getTaskMapper().selectByPrimaryKey(taskId);

        // deleteSchedule opens and commits its own transaction before the exception is thrown, so
        // the schedule and its trigger stay removed even though the call fails.
        if (Objects.isNull(task)) {
            // task is gone, so drop its schedule as well
            deleteSchedule(scheduleConfig, scheduleConfig.getOperator());
            throw new SchedulerException("task " + taskId + "not exits");
        }

        try {
            // Converted before the transaction starts; the task id is then overwritten with the
            // argument, so the row is tied to the given task whatever the config carried.
            TaskQuartzScheduleDO updateSchedule = TaskQuartzScheduleConverter.INSTANCE.convertDO(scheduleConfig);
            sessionFactory.useTransaction(session -> {
                updateSchedule.setTaskId(taskId);
                session.getTaskQuartzScheduleMapper().updateByPrimaryKeySelective(updateSchedule);
                // The old trigger, found by the stored schedule type, is always removed before a
                // new one is added, so switching on replaces it and switching off leaves none.
                deleteQuartzTrigger(session, existSchedule);
                if (Objects.equals(scheduleConfig.getSwitchFlag(), Boolean.TRUE)) {
                    addQuartzTrigger(session, scheduleConfig);
                }
                return null;
            });
        } catch (Exception e) {
            throw new SchedulerException(e);
        }
        return 1;
    }

    @Override
    public int switchTaskSchedule(Long scheduleId, Boolean switchFlag) {
        AssertUtils.notNull(scheduleId, " schedule config id is null");
        AssertUtils.notNull(switchFlag, " schedule switch flag id is null");
        final ScheduleConfig existSchedule = this.get(scheduleId);
        AssertUtils.notNull(existSchedule, " schedule config not exist");

        try {
            // The DO carries only the id and the flag, so the selective update changes the switch
            // and leaves the schedule's other columns as stored.
            TaskQuartzScheduleDO updateSchedule = new TaskQuartzScheduleDO();
            updateSchedule.setId(scheduleId);
            updateSchedule.setSwitchFlag(switchFlag);
            sessionFactory.useTransaction(session -> {
                session.getTaskQuartzScheduleMapper().updateByPrimaryKeySelective(updateSchedule);
                // The in-memory copy gets the new flag so the check below reads the requested
                // value; its type and config still come from the stored row, so the trigger is
                // rebuilt from the stored settings.
                existSchedule.setSwitchFlag(switchFlag);
                deleteQuartzTrigger(session, existSchedule);
                if (Objects.equals(existSchedule.getSwitchFlag(), Boolean.TRUE)) {
                    addQuartzTrigger(session, existSchedule);
                }
                return null;
            });
        } catch (Exception e) {
            throw new SchedulerException(e);
        }
        return 1;
    }

    /**
     * For callers already inside a transaction: nothing is committed or wrapped here, and errors
     * go straight to the caller, who owns the session.
     */
    @Override
    public int switchTaskSchedule(TransactionSession session, Long scheduleId, Boolean switchFlag) {
        AssertUtils.notNull(scheduleId, " schedule config id is null");
        AssertUtils.notNull(switchFlag, " schedule switch flag id is null");
        TaskQuartzScheduleDO updateSchedule = new TaskQuartzScheduleDO();
        updateSchedule.setId(scheduleId);
        updateSchedule.setSwitchFlag(switchFlag);
        session.getTaskQuartzScheduleMapper().updateByPrimaryKeySelective(updateSchedule);
        // Read after the flag update and used for both the delete and the add, so the trigger
        // follows the stored type and settings; this read goes through sessionFactory, not the
        // given session.
        final ScheduleConfig scheduleConfig = get(scheduleId);
        deleteQuartzTrigger(session, scheduleConfig);
        if (Objects.equals(switchFlag, Boolean.TRUE)) {
            addQuartzTrigger(session, scheduleConfig);
        }
        return 1;
    }

    @Override
    public List<ScheduleConfig> listByProcessId(Long processId) {
        List<TaskQuartzScheduleDO> quartzScheduleDOS = sessionFactory.getTaskQuartzScheduleMapper()
                                                                     .listByProcessId(processId);
        // With no schedules for the process, an empty list is returned and the converter is not
        // run.
        if (CollectionUtils.isEmpty(quartzScheduleDOS)) {
            return CollectionUtils.emptyList();
        }
        return StreamUtils.toList(quartzScheduleDOS, TaskQuartzScheduleConverter.INSTANCE::scheduleToModel);
    }

    @Override
    public void addScheduleConfig(TransactionSession session, List<ScheduleConfig> scheduleConfigs, String operator)
            throws StarmapException {
        TaskQuartzScheduleMapper taskQuartzScheduleMapper = session.getTaskQuartzScheduleMapper();
        // A null or empty list returns without inserting anything.
        if (CollectionUtils.isEmpty(scheduleConfigs)) {
            return;
        }
        // The whole list is validated first, so one invalid entry rejects the batch before any row
        // is inserted.
        checkScheduleConfig(scheduleConfigs);
        for (ScheduleConfig scheduleConfig : scheduleConfigs) {
            ObjectsUtils.putIfAbsent(scheduleConfig::getSwitchFlag, scheduleConfig::setSwitchFlag, () -> true);
            // 任务对应的调度配置分为两类 一种是任务自身的配置 一种是任务对应的流程的配置
            AssertUtils.isTrue(Objects.nonNull(scheduleConfig.getTaskId()) || Objects.nonNull(scheduleConfig.getProcessId()),
                    "schedule config taskId or processId must not all null");
            // The operator argument replaces any operator already on the config and is also copied
            // to the trigger's create and update operator.
            scheduleConfig.setOperator(operator);
            TaskQuartzScheduleDO taskQuartzScheduleDO = TaskQuartzScheduleConverter.INSTANCE.convertDO(scheduleConfig);
            // Creation and update times are filled only when the converted DO has none.
            ObjectsUtils.putIfAbsent(taskQuartzScheduleDO::getGmtCreate, taskQuartzScheduleDO::setGmtCreate, Date::new);
            ObjectsUtils.putIfAbsent(taskQuartzScheduleDO::getGmtUpdate, taskQuartzScheduleDO::setGmtUpdate, Date::new);
            taskQuartzScheduleMapper.insertSelective(taskQuartzScheduleDO);
            // The id is read back from the DO after the insert and put on the config, so
            // addQuartzTrigger links the trigger to the new row and the caller's objects carry the
            // ids.
            scheduleConfig.setId(taskQuartzScheduleDO.getId());
            // A switched-off config is stored with no trigger.
            if (Objects.equals(scheduleConfig.getSwitchFlag(), Boolean.TRUE)) {
                addQuartzTrigger(session, scheduleConfig);
            }
        }
    }

    @Override
    public void deleteSchedule(TransactionSession session, ScheduleConfig scheduleConfig, String operator) {
        // The row is deleted by id first; deleteQuartzTrigger then does nothing for event or
        // manual schedules, which never have a trigger.
        session.getTaskQuartzScheduleMapper().deleteByPrimaryKey(scheduleConfig.getId());
        deleteQuartzTrigger(session, scheduleConfig);
    }

    @Override
    public void deleteSchedule(ScheduleConfig scheduleConfig, String operator) {
        try {
            // Runs the session variant in its own transaction; a StarmapException from it is
            // rethrown as SchedulerException.
            sessionFactory.useTransaction(session -> {
                deleteSchedule(session, scheduleConfig, operator);
                return null;
            });
        } catch (StarmapException e) {
            throw new SchedulerException(e);
        }
    }

    @Override
    public List<TaskQuartzTrigger> selectNextTriggers(
            long noLaterThen, int batchTriggerCount, long misfireThresholdSeconds) throws StarmapException {

        // Only the claim happens in this transaction, so the status changes for the batch commit
        // together; loading schedules and clearing orphans happen afterwards, outside it.
        List<TaskQuartzTriggerDO> allNextTriggerList = sessionFactory.useTransaction(session -> {
            TaskQuartzTriggerMapper taskQuartzTriggerMapper = session
                    .getTaskQuartzTriggerMapper();

            // The time bound and batch size go straight to the mapper query; an empty result
            // returns an empty list with no update.
            List<TaskQuartzTriggerDO> allNextTriggers =
                    taskQuartzTriggerMapper.selectNextTriggers(
                            noLaterThen, batchTriggerCount);

            if (CollectionUtils.isEmpty(allNextTriggers)) {
                return CollectionUtils.emptyList();
            }

            // 1. find triggers that misfired
            long misfiredTime = Instant.now().getEpochSecond() - misfireThresholdSeconds;
            List<TaskQuartzTriggerDO> misfiredTriggers = allNextTriggers.stream()
                    .filter(trigger -> trigger.getNextTriggerTime() < misfiredTime)
                    .collect(Collectors.toList());
            Set<Long> misfiredTriggersIds =
                    StreamUtils.toSet(misfiredTriggers, TaskQuartzTriggerDO::getId);

            // 2. update triggers status
            // 2.1 update misfired triggers
            // 2.2 other trigger (exclude misfiredTriggers) update to EXECUTING
            if (CollectionUtils.isNotEmpty(misfiredTriggersIds)) {
                log.info("find {} misfired trigger:{}", misfiredTriggersIds.size(),
                        misfiredTriggersIds);
                // The database is updated first and the in-memory status is set next, so the
                // returned objects match what was stored.
                taskQuartzTriggerMapper.batchUpdateTriggersStatus(
                        new ArrayList<>(misfiredTriggersIds),
                        TaskQuartzTriggerStatus.MISFIRED.getValue(),
                        "QuartzTrigger");
                for (TaskQuartzTriggerDO misfiredTrigger : misfiredTriggers) {
                    misfiredTrigger.setStatus(TaskQuartzTriggerStatus.MISFIRED.getValue());
                }
            }

            // Every trigger that is not misfired becomes EXECUTING; both groups are returned
            // together, so callers must read the status to tell them apart.
            List<TaskQuartzTriggerDO> executingTriggers = allNextTriggers.stream()
                    .filter(trigger -> !misfiredTriggersIds.contains(trigger.getId()))
                    .collect(Collectors.toList());
            List<Long> executingTriggersIds =
                    StreamUtils.toList(executingTriggers, TaskQuartzTriggerDO::getId);
            if (CollectionUtils.isNotEmpty(executingTriggersIds)) {
                taskQuartzTriggerMapper.batchUpdateTriggersStatus(executingTriggersIds,
                        TaskQuartzTriggerStatus.EXECUTING.getValue(), "QuartzTrigger");
                for (TaskQuartzTriggerDO executingTrigger : executingTriggers) {
                    executingTrigger.setStatus(TaskQuartzTriggerStatus.EXECUTING.getValue());
                }
            }
            return allNextTriggers;
        });

        List<Long> scheduleIds =
                StreamUtils.toList(allNextTriggerList, TaskQuartzTriggerDO::getScheduleId);

        // Schedules are loaded in one query by id; a schedule deleted after its trigger was stored
        // is absent from the map.
        List<ScheduleConfig> scheduleConfigs = listScheduleConfigByIds(scheduleIds);

        Map<Long, ScheduleConfig> scheduleConfigMap =
                StreamUtils.toMap(scheduleConfigs, ScheduleConfig::getId);

        List<TaskQuartzTrigger> effectiveTriggers = new ArrayList<>();
        for (TaskQuartzTriggerDO taskQuartzTriggerDO : allNextTriggerList) {
            TaskQuartzTrigger taskQuartzTrigger =
                    TaskQuartzScheduleConverter.INSTANCE.triggerToModel(taskQuartzTriggerDO);
            // Worked example: triggers for schedules 5 and 7 where only 5 exists; the trigger for
            // 7 is deleted and only the trigger for 5 is returned.
            if (scheduleConfigMap.containsKey(taskQuartzTrigger.getScheduleId())) {
                taskQuartzTrigger
                        .setScheduleConfig(scheduleConfigMap.get(taskQuartzTrigger.getScheduleId()));
                effectiveTriggers.add(taskQuartzTrigger);
            } else {
                // clear invalid trigger
                sessionFactory.getTaskQuartzTriggerMapper()
                              .deleteByPrimaryKey(taskQuartzTriggerDO.getId());
            }
        }
        return effectiveTriggers;
    }

    @Override
    public void updateNextTrigger(TaskQuartzTrigger nextTrigger) {
        // A null trigger is rejected; the message passed is just "id".
        AssertUtils.notNull(nextTrigger, "id");
        nextTrigger.setGmtUpdate(DateUtils.now());
        // The next time is computed by TriggerUtil from the trigger's current state, before the
        // status, because the status depends on the new next time.
        nextTrigger.setNextTriggerTime(TriggerUtil.calculateNextTriggerTime(nextTrigger));
        setNextTriggerStatus(nextTrigger);
        TaskQuartzTriggerDO updateTrigger =
                TaskQuartzScheduleConverter.INSTANCE.triggerToDO(nextTrigger);
        // Selective update keyed by the trigger's id.
        sessionFactory.getTaskQuartzTriggerMapper()
                      .updateByPrimaryKeySelective(updateTrigger);
    }

    @Override
    public List<TaskQuartzTrigger> selectMisfiredTriggers(int batchTriggerCount,
                                                          int executingMisfireThresholdTime) {
        // Worked example: threshold 300 at now 10000 gives 9700, which is passed with the batch
        // size to the mapper.
        long misfireDateTime =
                Instant.now().getEpochSecond() - executingMisfireThresholdTime;
        List<TaskQuartzTriggerDO> taskQuartzTriggers =
                sessionFactory.getTaskQuartzTriggerMapper()
                              .selectMisfiredTriggers(batchTriggerCount, misfireDateTime);
        List<Long> executingScheduleIds =
                StreamUtils.toList(taskQuartzTriggers, TaskQuartzTriggerDO::getScheduleId);

        List<ScheduleConfig> scheduleConfigs = listScheduleConfigByIds(executingScheduleIds);

        Map<Long, ScheduleConfig> scheduleConfigMap =
                StreamUtils.toMap(scheduleConfigs, ScheduleConfig::getId);

        return taskQuartzTriggers.stream().map(
                triggerDO -> {
                    TaskQuartzTrigger taskQuartzTrigger =
                            TaskQuartzScheduleConverter.INSTANCE.triggerToModel(triggerDO);
                    // Unlike selectNextTriggers, a trigger whose schedule is missing is kept and
                    // returned with a null schedule config.
                    taskQuartzTrigger.setScheduleConfig(
                            scheduleConfigMap.get(taskQuartzTrigger.getScheduleId()));
                    return taskQuartzTrigger;
                }).collect(Collectors.toList());
    }

    private List<ScheduleConfig> listScheduleConfigByIds(List<Long> ids) {
        // An empty id list returns at once without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return CollectionUtils.emptyList();
        } else {
            List<TaskQuartzScheduleDO> taskQuartzScheduleDOS =
                    sessionFactory.getTaskQuartzScheduleMapper().listByIds(ids);
            if (CollectionUtils.isEmpty(taskQuartzScheduleDOS)) {
                return CollectionUtils.emptyList();
            }
            return StreamUtils
                    .toList(taskQuartzScheduleDOS, TaskQuartzScheduleConverter.INSTANCE::scheduleToModel);
        }
    }

    private ScheduleConfig get(Long id) {
        TaskQuartzScheduleDO taskQuartzScheduleDO = sessionFactory.getTaskQuartzScheduleMapper().selectByPrimaryKey(id);
        return TaskQuartzScheduleConverter.INSTANCE.scheduleToModel(taskQuartzScheduleDO);
    }

    /**
     * Needs a config whose id is already set and whose config object is not null; event and manual
     * schedules return before any trigger is built.
     */
    private void addQuartzTrigger(TransactionSession session, ScheduleConfig scheduleConfig) {
        if (!needToTrigger(scheduleConfig)) {
            return;
        }
        TaskQuartzTrigger quartzTrigger = new TaskQuartzTrigger();
        quartzTrigger.setScheduleId(scheduleConfig.getId());
        quartzTrigger.setStatus(TaskQuartzTriggerStatus.WAITING.getValue());
        quartzTrigger.setUpdateOperator(scheduleConfig.getOperator());
        quartzTrigger.setCreateOperator(scheduleConfig.getOperator());
        quartzTrigger.setType(scheduleConfig.getScheduleType().getValue());
        // Start time is in epoch seconds; null or 0 means start now, so a config with no start
        // time begins at the current second.
        long startTime = Optional.ofNullable(scheduleConfig.getConfig().getStartTime()).orElse(0);
        if (startTime == 0) {
            startTime = Instant.now().getEpochSecond();
        }
        quartzTrigger.setStartTime(startTime);
        // A missing end time is stored as 0, which setNextTriggerStatus reads as no end.
        quartzTrigger.setEndTime((long) Optional.ofNullable(scheduleConfig.getConfig().getEndTime()).orElse(0));
        quartzTrigger.setData(scheduleConfig.getConfig().getData());
        // Priority defaults to 3 when the config gives none.
        quartzTrigger.setPriority(
                Optional.ofNullable(scheduleConfig.getConfig().getPriority()).orElse(3));
        // A new trigger starts with a previous trigger time of 0.
        quartzTrigger.setPrevTriggerTime(0L);
        quartzTrigger.setGmtCreate(new Date());
        quartzTrigger.setGmtUpdate(quartzTrigger.getGmtCreate());
        // The schedule is attached before the next time is computed, because the whole trigger,
        // schedule included, is passed to TriggerUtil.
        quartzTrigger.setScheduleConfig(scheduleConfig);
        quartzTrigger.setNextTriggerTime(TriggerUtil.calculateNextTriggerTime(quartzTrigger));
        // The status can become COMPLETE at once if there is no next time or it falls after the
        // end time.
        setNextTriggerStatus(quartzTrigger);
        TaskQuartzTriggerDO triggerDO = TaskQuartzScheduleConverter.INSTANCE.triggerToDO(quartzTrigger);
        session.getTaskQuartzTriggerMapper().insertSelective(triggerDO);
    }

    private boolean needToTrigger(ScheduleConfig scheduleConfig) {
        // Only cron and interval schedules have trigger rows; addQuartzTrigger and
        // deleteQuartzTrigger both skip every other type.
        return Objects.equals(scheduleConfig.getScheduleType(), TaskScheduleType.CRON)
                || Objects.equals(scheduleConfig.getScheduleType(), TaskScheduleType.INTERVAL);
    }

    private void setNextTriggerStatus(TaskQuartzTrigger quartzTrigger) {
        // Worked example: end 2000 and next 2100 give COMPLETE; end 0 and next 2100 give WAITING;
        // no next time gives COMPLETE.
        if (Objects.isNull(quartzTrigger.getNextTriggerTime())) {
            quartzTrigger.setStatus(TaskQuartzTriggerStatus.COMPLETE.getValue());
        } else if (Objects.nonNull(quartzTrigger.getEndTime()) && !Objects.equals(quartzTrigger.getEndTime(), 0L)
                && quartzTrigger.getNextTriggerTime() > quartzTrigger.getEndTime()) {
            quartzTrigger.setStatus(TaskQuartzTriggerStatus.COMPLETE.getValue());
        } else {
            quartzTrigger.setStatus(TaskQuartzTriggerStatus.WAITING.getValue());
        }
    }

    private void deleteQuartzTrigger(TransactionSession session, ScheduleConfig scheduleConfig) {
        // The delete is keyed on the schedule id alone.
        if (needToTrigger(scheduleConfig)) {
            session.getTaskQuartzTriggerMapper().deleteByTaskIdAndScheduleId(scheduleConfig.getId());
        }
    }

    @Override
    public void updateQuartzTriggerStatus(Long triggerId, Byte status, String operator) {
        // Only the id, update time, status and operator are set; the current status is not checked
        // before it is overwritten.
        TaskQuartzTriggerDO updateTrigger = new TaskQuartzTriggerDO();
        updateTrigger.setId(triggerId);
        updateTrigger.setGmtUpdate(DateUtils.now());
        updateTrigger.setStatus(status);
        updateTrigger.setUpdateOperator(operator);
        sessionFactory.getTaskQuartzTriggerMapper().updateByPrimaryKeySelective(updateTrigger);
    }

    private void checkScheduleConfig(List<ScheduleConfig> scheduleConfigs) throws StarmapException {
        if (CollectionUtils.isEmpty(scheduleConfigs)) {
            return;
        }
        for (ScheduleConfig scheduleConfig : scheduleConfigs) {
            // A cron schedule needs a CronConfig whose expression passes Quartz's
            // CronExpression.isValidExpression; a bad expression throws IllegalArgumentException,
            // not StarmapException.
            if (Objects.equals(TaskScheduleType.CRON, scheduleConfig.getScheduleType())) {
                AssertUtils.checkIsTrue(scheduleConfig.getConfig() instanceof ScheduleConfig.CronConfig,
                        ServiceErrorCode.SCHE_CONFIG_ERROR, "schedule is cron ,but config not match");
                if (!CronExpression.isValidExpression(
                        ((ScheduleConfig.CronConfig) scheduleConfig.getConfig()).getCron())) {
                    throw new IllegalArgumentException(
                            "schedule type : " + scheduleConfig.getScheduleType() + " with "
                                    + scheduleConfig.getConfig() + " is not valid");
                }
            } else if (Objects.equals(TaskScheduleType.INTERVAL, scheduleConfig.getScheduleType())) {
                // An interval schedule needs an IntervalConfig with a time unit; the interval
                // value itself is not checked here.
                AssertUtils.checkIsTrue(scheduleConfig.getConfig() instanceof ScheduleConfig.IntervalConfig,
                        ServiceErrorCode.SCHE_CONFIG_ERROR, "schedule is interval ,but config not match");
                ScheduleConfig.IntervalConfig config = (ScheduleConfig.IntervalConfig) scheduleConfig.getConfig();
                AssertUtils.checkNotNull(config.getTimeUnit(), ServiceErrorCode.SCHE_CONFIG_ERROR,
                        "schedule config: " + config + " require time unit");
            } else if (Objects.equals(TaskScheduleType.EVENT, scheduleConfig.getScheduleType())
                    || Objects.equals(TaskScheduleType.MANUAL, scheduleConfig.getScheduleType())) {
                // Event and manual schedules are accepted with no check on their config.
                continue;
            } else {
                // Any other type, including a null type, rejects the whole list.
                throw new IllegalArgumentException("schedule type should not null");
            }
        }
    }
}
