/*
 * Manages task processes together with their schedule configs and tasks. Creating, rescheduling,
 * switching online or offline, and deleting run their writes inside sessionFactory.useTransaction
 * and pass that session to TaskScheduleService, so schedule changes use the same session as the
 * process row. Plain updates and reads call the mapper directly. Deletion removes the process's
 * tasks through TaskService first, then its schedules, then the process row. Paging counts the
 * matches before fetching a page.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.service.TaskProcessService;
import com.rallavex.starmap.service.TaskScheduleService;
import com.rallavex.starmap.service.TaskService;
import com.rallavex.starmap.service.mapper.TaskProcessMapper;
import com.rallavex.starmap.service.model.convert.TaskConverter;
import com.rallavex.starmap.service.model.query.TaskProcessQuery;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.mybatis.TransactionSession;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.po.TaskProcessDO;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessServiceImpl implements TaskProcessService {

    private static final Logger log = LoggerFactory.getLogger(TaskProcessServiceImpl.class);

    private final SessionFactory sessionFactory;
    private final TaskService taskService;
    private final TaskScheduleService taskScheduleService;

    public TaskProcessServiceImpl(SessionFactory sessionFactory, TaskService taskService,
                                  TaskScheduleService taskScheduleService) {
        this.sessionFactory = sessionFactory;
        this.taskService = taskService;
        this.taskScheduleService = taskScheduleService;
    }

    /**
     * 新增流程并回填 id，调度配置挂在流程上，同一事务
     */
    @Override
    public int createTaskProcess(TaskProcess process, List<ScheduleConfig> schedules) throws StarmapException {
        log.info("create task process: {}, schedules: {}", process, schedules);
        // Both timestamps are defaulted before the transaction starts, so the converted row and
        // the caller's model carry the same values.
        ObjectsUtils.putIfAbsent(process::getGmtCreate, process::setGmtCreate, Date::new);
        ObjectsUtils.putIfAbsent(process::getGmtUpdate, process::setGmtUpdate, Date::new);
        return sessionFactory.useTransaction(session -> {
            TaskProcessDO processDO = TaskConverter.INSTANCE.taskProcessToDO(process);
            int rs = session.getTaskProcessMapper().insertSelective(processDO);
            // The generated id must be on the model before the loop below, which copies it into
            // every schedule's processId.
            process.setId(processDO.getId());
            if (CollectionUtils.isNotEmpty(schedules)) {
                for (ScheduleConfig schedule : schedules) {
                    schedule.setProcessId(process.getId());
                }
                // Schedules are added through the same session as the process insert, with the
                // process's create operator passed along.
                taskScheduleService.addScheduleConfig(session, schedules, process.getCreateOperator());
            }
            return rs;
        });
    }

    @Override
    public int updateTaskProcess(TaskProcess process) throws StarmapException {
        // The update time is overwritten on every call, while the selective update leaves other
        // null fields unchanged.
        process.setGmtUpdate(new Date());
        return sessionFactory.getTaskProcessMapper().updateByPrimaryKeySelective(
                TaskConverter.INSTANCE.taskProcessToDO(process));
    }

    /**
     * 替换流程的全部调度配置
     */
    @Override
    public int updateTaskProcessSchedules(Long processId, List<ScheduleConfig> scheduleConfigs, String lastUpdateUser)
            throws StarmapException {
        return sessionFactory.useTransaction(session -> {
            // Old schedules are deleted before the empty check, so passing null or an empty list
            // clears all of the process's schedules and returns 0.
            deleteProcessSchedules(session, processId, lastUpdateUser);
            if (CollectionUtils.isEmpty(scheduleConfigs)) {
                return 0;
            }
            for (ScheduleConfig scheduleConfig : scheduleConfigs) {
                scheduleConfig.setProcessId(processId);
            }
            taskScheduleService.addScheduleConfig(session, scheduleConfigs, lastUpdateUser);
            // Returns the number of configs supplied, not a row count reported by the database.
            return scheduleConfigs.size();
        });
    }

    @Override
    public int onlineTaskProcess(Long processId, String lastUpdateUser) throws StarmapException {
        return switchProcess(processId, TaskProcessStatus.ONLINE.getValue(), lastUpdateUser);
    }

    @Override
    public int offlineTaskProcess(Long processId, String lastUpdateUser) throws StarmapException {
        return switchProcess(processId, TaskProcessStatus.OFFLINE.getValue(), lastUpdateUser);
    }

    /**
     * 更新流程状态，同时打开或关闭流程的调度
     */
    private int switchProcess(Long processId, byte status, String lastUpdateUser) throws StarmapException {
        // Derived from the status: ONLINE switches every schedule of the process on, and any other
        // status switches them off.
        boolean online = Objects.equals(status, TaskProcessStatus.ONLINE.getValue());
        return sessionFactory.useTransaction(session -> {
            TaskProcessDO update = new TaskProcessDO();
            update.setId(processId);
            update.setStatus(status);
            update.setUpdateOperator(lastUpdateUser);
            update.setGmtUpdate(new Date());
            int rs = session.getTaskProcessMapper().updateByPrimaryKeySelective(update);
            // Each schedule config of the process is switched through the same session as the
            // status update; the method returns the update count for the process row.
            for (ScheduleConfig scheduleConfig : taskScheduleService.listByProcessId(processId)) {
                taskScheduleService.switchTaskSchedule(session, scheduleConfig.getId(), online);
            }
            return rs;
        });
    }

    /**
     * 删除流程的调度配置、流程内的任务和流程本身
     */
    @Override
    public int deleteTaskProcess(Long processId, String lastUpdateUser) throws StarmapException {
        log.info("delete task process {} by {}", processId, lastUpdateUser);
        // Tasks are deleted first through taskService, which is not given the session used below.
        List<Task> tasks = taskService.listTaskByProcessId(processId);
        if (CollectionUtils.isNotEmpty(tasks)) {
            taskService.deleteTaskByIds(StreamUtils.toList(tasks, Task::getId), lastUpdateUser);
        }
        return sessionFactory.useTransaction(session -> {
            deleteProcessSchedules(session, processId, lastUpdateUser);
            // Schedules are removed before the process row, and the returned value is the delete
            // count for the process row.
            return session.getTaskProcessMapper().deleteByPrimaryKey(processId);
        });
    }

    @Override
    public Page<TaskProcess> pageByQuery(Page<TaskProcess> page, TaskProcessQuery query) {
        QueryEntity<TaskProcessQuery> queryEntity = new QueryEntity<>(query);
        TaskProcessMapper mapper = sessionFactory.getTaskProcessMapper();
        int total = mapper.countTaskProcessByQuery(queryEntity);
        queryEntity.limit(page.getOffset(), page.getSize());
        page.setTotal(total);
        // An offset at or past the total leaves the records empty without running the page query.
        // Example: with total 12 and size 5, offset 10 runs the query, while offset 15 does not.
        if (page.getOffset() >= page.getTotal()) {
            page.setRecords(CollectionUtils.emptyList());
        } else {
            page.setRecords(StreamUtils.toList(mapper.pageTaskProcessByQuery(queryEntity),
                    TaskConverter.INSTANCE::taskProcessToModel));
        }
        return page;
    }

    @Override
    public List<TaskProcess> listProcessByIds(List<Long> ids) {
        // Null or empty ids return an empty list without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return CollectionUtils.emptyList();
        }
        TaskProcessQuery query = new TaskProcessQuery();
        query.setIds(ids);
        // Reuses the page query with only ids set and no limit applied.
        return StreamUtils.toList(sessionFactory.getTaskProcessMapper().pageTaskProcessByQuery(new QueryEntity<>(query)),
                TaskConverter.INSTANCE::taskProcessToModel);
    }

    @Override
    public TaskProcess getById(Long processId) {
        return TaskConverter.INSTANCE.taskProcessToModel(sessionFactory.getTaskProcessMapper().selectByPrimaryKey(processId));
    }

    private void deleteProcessSchedules(TransactionSession session, Long processId, String operator) {
        // Deletes one config at a time inside the caller's session, passing the operator along
        // with each delete.
        for (ScheduleConfig scheduleConfig : taskScheduleService.listByProcessId(processId)) {
            taskScheduleService.deleteSchedule(session, scheduleConfig, operator);
        }
    }
}
