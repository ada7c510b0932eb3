/*
 * Stores and changes tasks together with their schedule configs and predecessor relations, and
 * answers task and relation queries. Each write runs inside sessionFactory.useTransaction and
 * takes its mappers from the transaction session, and it hands schedule work to
 * taskScheduleService with that same session; the plain reads take mappers straight from
 * sessionFactory. When a write reports affected rows, a TaskEvents built after the transaction
 * returns is sent to taskObserverWrapper under the task type. A new task's generated id is copied
 * back onto the Task model, and its schedule configs and relations read it there. A relation row
 * joins a predecessor (preId) to the task being written (postId).
 */
package com.rallavex.starmap.service.impl;

import static com.rallavex.starmap.service.exception.ServiceErrorCode.TASK_GUID_DUPLICATED;
import static com.rallavex.starmap.service.exception.ServiceErrorCode.TASK_NOT_EXIST;
import static com.rallavex.starmap.service.exception.ServiceErrorCode.TASK_PARAM_EMPTY;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;
import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.TaskScheduleService;
import com.rallavex.starmap.service.TaskService;
import com.rallavex.starmap.service.mapper.TaskMapper;
import com.rallavex.starmap.service.mapper.TaskQuartzScheduleMapper;
import com.rallavex.starmap.service.mapper.TaskRelationMapper;
import com.rallavex.starmap.service.model.convert.TaskConverter;
import com.rallavex.starmap.service.model.convert.TaskQuartzScheduleConverter;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.mybatis.select.QueryEntity;
import com.rallavex.starmap.service.observer.TaskObserverWrapper;
import com.rallavex.starmap.service.observer.event.TaskEvents;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskQuartzScheduleDO;
import com.rallavex.starmap.service.po.TaskRelationDO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task service that keeps task rows, relation rows and schedule configs in step, and tells
 * observers about task creation, update and deletion.
 */
public class TaskServiceImpl implements TaskService {

    /**
     * Logs the input of each write method before any checks run.
     */
    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);
    /**
     * Supplies both the transactional sessions used for writes and the direct mappers used for
     * reads and pre-checks.
     */
    private final SessionFactory sessionFactory;
    /**
     * Receives create, update and delete events once a write has reported affected rows.
     */
    private final TaskObserverWrapper taskObserverWrapper;
    /**
     * Adds and deletes schedule configs, always with the caller's transaction session so that they
     * join the same transaction.
     */
    private final TaskScheduleService taskScheduleService;

    /**
     * All three collaborators are stored as given and never replaced, so each instance is bound to
     * one session factory, observer wrapper and schedule service.
     */
    public TaskServiceImpl(SessionFactory sessionFactory,
                           TaskObserverWrapper taskObserverWrapper, TaskScheduleService taskScheduleService) {
        this.sessionFactory = sessionFactory;
        this.taskObserverWrapper = taskObserverWrapper;
        this.taskScheduleService = taskScheduleService;
    }

    /**
     * Adds a batch of tasks in one transaction, in which relations can point at other tasks of the
     * same batch by guid. For example, with tasks A and B and a raw relation for B whose preGuid
     * is A, both tasks are inserted first, and then B gets a relation with preId set to A's new
     * id. Returns the number of tasks, or 0 with no database work when the task list is empty.
     */
    @Override
    public int multiAddTask(MultiAddTask multiAddTask) throws StarmapException {
        List<Task> tasks = multiAddTask.getTasks();
        if (CollectionUtils.isEmpty(tasks)) {
            return 0;
        }
        Map<String, List<ScheduleConfig>> scheduleConfigMap = multiAddTask.getScheduleConfigs();
        Map<String, List<TaskRelation>> taskRelationMap = multiAddTask.getTaskRelations();
        Map<String, List<MultiAddTask.RawTaskRelation>> rawTaskRelationMap = multiAddTask.getRawTaskRelation();
        // 先补了时间，之后关系拿到的时候，ID已经赋值了，可以构建关系
        Map<String, Task> guidMaps = new HashMap<>();
        // Guids must be unique within the batch because guidMaps resolves raw relations by guid.
        // This loop runs before checkTask, so two tasks with a null guid are reported as
        // duplicated and not as empty.
        for (Task task : tasks) {
            if (guidMaps.containsKey(task.getGuid())) {
                throw new StarmapException(TASK_GUID_DUPLICATED,
                        "task guid duplicated with " + task.getGuid());
            }
            guidMaps.put(task.getGuid(), task);
        }

        // Every check happens here, before useTransaction is called, so a bad task or an unknown
        // preGuid throws before anything is written.
        for (Task task : tasks) {
            checkTask(task);
            ObjectsUtils.putIfAbsent(task::getGmtCreate, task::setGmtCreate, Date::new);
            ObjectsUtils.putIfAbsent(task::getGmtUpdate, task::setGmtUpdate, Date::new);
            if (CollectionUtils.isNotEmpty(rawTaskRelationMap)) {
                List<MultiAddTask.RawTaskRelation> rawTaskRelations = rawTaskRelationMap.get(task.getGuid());
                if (CollectionUtils.isNotEmpty(rawTaskRelations)) {
                    for (MultiAddTask.RawTaskRelation rawTaskRelation : rawTaskRelations) {
                        // A raw relation may only name a predecessor inside this batch, since only
                        // batch tasks are resolved to ids. This check makes the guidMaps lookup
                        // inside the transaction non-null.
                        if (!guidMaps.containsKey(rawTaskRelation.getPreGuid())) {
                            throw new StarmapException(TASK_NOT_EXIST,
                                    "the guid " + rawTaskRelation.getPreGuid() + "is not included in the multi task");
                        }
                    }
                }
            }
        }
        // rs is the value the lambda returns, that is the batch size, and not the sum of insert
        // row counts.
        int rs = sessionFactory.useTransaction(transactionSession -> {
            TaskMapper taskMapper = transactionSession.getTaskMapper();
            TaskRelationMapper taskRelationMapper = transactionSession.getTaskRelationMapper();
            // insertTask copies the generated id back onto the task. The schedule configs and
            // relations below read task.getId(), also of a pre task listed later, so every task is
            // inserted first.
            for (Task task : tasks) {
                insertTask(taskMapper, task);
            }
            // Second pass over the batch: by now every task holds its id, so schedule configs and
            // relations can point at any task in the batch.
            for (Task task : tasks) {
                // Schedule configs are keyed by the task's guid. Each config gets the new task id
                // and process id before taskScheduleService stores them under the task's create
                // operator.
                if (CollectionUtils.isNotEmpty(scheduleConfigMap)) {
                    List<ScheduleConfig> scheduleConfigs = scheduleConfigMap.get(task.getGuid());
                    if (CollectionUtils.isNotEmpty(scheduleConfigs)) {
                        for (ScheduleConfig scheduleConfig : scheduleConfigs) {
                            // 如果是新增，那么需要补taskID
                            scheduleConfig.setTaskId(task.getId());
                            scheduleConfig.setProcessId(task.getProcessId());
                        }
                        taskScheduleService.addScheduleConfig(transactionSession, scheduleConfigs,
                                task.getCreateOperator());
                    }
                }
                // Relations that come ready with a preId and those given by guid are merged into
                // one list, so that each task gets a single batch insert.
                List<TaskRelation> taskRelations = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(taskRelationMap) && taskRelationMap.containsKey(task.getGuid())) {
                    taskRelations.addAll(taskRelationMap.get(task.getGuid()));
                }
                if (CollectionUtils.isNotEmpty(rawTaskRelationMap) && rawTaskRelationMap.containsKey(task.getGuid())) {
                    List<MultiAddTask.RawTaskRelation> rawTaskRelations = rawTaskRelationMap.get(task.getGuid());
                    if (CollectionUtils.isNotEmpty(rawTaskRelations)) {
                        for (MultiAddTask.RawTaskRelation rawTaskRelation : rawTaskRelations) {
                            TaskRelation taskRelation = new TaskRelation();
                            taskRelation.setType(rawTaskRelation.getType());
                            // 前面的guidMap保证此时不存在不含前节点的，这里一定可以构建关系
                            taskRelation.setPreId(guidMaps.get(rawTaskRelation.getPreGuid()).getId());
                            taskRelations.add(taskRelation);
                        }
                    }
                }
                // insertBatchTaskRelation fills in postId, operators and timestamps, and returns
                // at once on an empty list.
                insertBatchTaskRelation(taskRelationMapper, task, taskRelations);
            }
            return tasks.size();
        });
        // Events are sent only after the transaction has returned, one per task in input order.
        // Each event carries the id assigned during the insert.
        if (rs > 0) {
            for (Task task : tasks) {
                TaskEvents taskEvents = new TaskEvents(task.getId());
                taskEvents.addEvent(TaskEvents.EventType.ADD_TASK, task);
                taskObserverWrapper.onCreate(task.getType(), taskEvents);
            }
        }
        return rs;
    }

    /**
     * Inserts one task with its schedule configs and predecessor relations in a single
     * transaction. It validates the task and fills in the timestamps first, then inserts the task
     * so that its id is known, then attaches the configs and relations to that id. Returns the row
     * count from the task insert.
     */
    @Override
    public int addTask(Task task, List<ScheduleConfig> scheduleConfigs, List<TaskRelation> preTaskRel) throws StarmapException {
        log.info("add task : {}, scheduleConfigs: {},preTaskRel: {}", task, scheduleConfigs, preTaskRel);
        checkTask(task);
        ObjectsUtils.putIfAbsent(task::getGmtCreate, task::setGmtCreate, Date::new);
        ObjectsUtils.putIfAbsent(task::getGmtUpdate, task::setGmtUpdate, Date::new);
        int rs = sessionFactory.useTransaction(transactionSession -> {
            TaskMapper taskMapper = transactionSession.getTaskMapper();
            TaskRelationMapper taskRelationMapper = transactionSession.getTaskRelationMapper();
            // The insert must come first: the configs below and insertBatchTaskRelation both read
            // task.getId(), which insertTask sets.
            int taskRs = insertTask(taskMapper, task);
            if (CollectionUtils.isNotEmpty(scheduleConfigs)) {
                for (ScheduleConfig scheduleConfig : scheduleConfigs) {
                    scheduleConfig.setTaskId(task.getId());
                    scheduleConfig.setProcessId(task.getProcessId());
                }
                // Configs are stored under the task's create operator. On update paths the update
                // operator is used instead.
                taskScheduleService.addScheduleConfig(transactionSession, scheduleConfigs, task.getCreateOperator());
            }
            insertBatchTaskRelation(taskRelationMapper, task, preTaskRel);
            return taskRs;
        });
        // The ADD_TASK event is sent only when the insert reported a row, and only after the
        // transaction has returned.
        if (rs > 0) {
            TaskEvents taskEvents = new TaskEvents(task.getId());
            taskEvents.addEvent(TaskEvents.EventType.ADD_TASK, task);
            taskObserverWrapper.onCreate(task.getType(), taskEvents);
        }
        return rs;
    }

    /**
     * Wraps a single schedule config in a list. A null config is passed on as a null list and not
     * as a list holding null.
     */
    @Override
    public int addTask(Task task, ScheduleConfig scheduleConfig, List<TaskRelation> preTaskRel) throws StarmapException {
        return addTask(task, Optional.ofNullable(scheduleConfig).map(CollectionUtils::singletonList).orElse(null),
                preTaskRel);
    }

    /**
     * Adds a task with relations and no schedule configs.
     */
    @Override
    public int addTask(Task task, List<TaskRelation> preTaskRel) throws StarmapException {
        return addTask(task, CollectionUtils.emptyList(), preTaskRel);
    }

    /**
     * Adds a task with neither schedule configs nor relations.
     */
    @Override
    public int addTask(Task task) throws StarmapException {
        return addTask(task, CollectionUtils.emptyList(), CollectionUtils.emptyList());
    }

    /**
     * Full update: null schedule configs or relations become empty lists before delegation. As a
     * result, relations given as null end up as an empty diff target, and updateTaskRelation then
     * deletes every existing predecessor relation of the task.
     */
    @Override
    public int updateTask(Task task, List<ScheduleConfig> scheduleConfigs, List<TaskRelation> preTaskRel)
            throws StarmapException {
        List<ScheduleConfig> updateScheduleConfigs = Optional.ofNullable(scheduleConfigs).orElse(
                CollectionUtils.emptyList());
        List<TaskRelation> updatePreTaskRel = Optional.ofNullable(preTaskRel).orElse(CollectionUtils.emptyList());
        return updateTaskSelective(task, updateScheduleConfigs, updatePreTaskRel);
    }

    /**
     * Updates a task by id and replaces its schedules; relations are reconciled only when
     * preTaskRel is non-null. The task must exist. The row update, the schedule replacement and
     * the relation diff share one transaction. Returns the row count of the task update.
     */
    @Override
    public int updateTaskSelective(Task task, List<ScheduleConfig> scheduleConfigs, List<TaskRelation> preTaskRel)
            throws StarmapException {
        log.info("update task selective: {} ,schedule :{} ,relations: {}", task, scheduleConfigs, preTaskRel);
        AssertUtils.notNull(task.getId(), "task id can't be null");
        // The existing row is read outside the transaction. It is needed to reject unknown ids and
        // to supply the task type for the event.
        TaskDO existTask = sessionFactory.getTaskMapper().selectByPrimaryKey(task.getId());
        AssertUtils.checkNotNull(existTask, TASK_NOT_EXIST);
        ObjectsUtils.putIfAbsent(task::getGmtUpdate, task::setGmtUpdate, Date::new);
        int rs = sessionFactory.useTransaction(transactionSession -> {
            TaskMapper taskMapper = transactionSession.getTaskMapper();
            TaskRelationMapper taskRelationMapper = transactionSession.getTaskRelationMapper();
            // Only the fields set on the model are meant to be written, through
            // updateByPrimaryKeySelective, so the caller's null fields are not sent as values.
            TaskDO taskDO = TaskConverter.INSTANCE.taskToDO(task);
            int taskRs = taskMapper.updateByPrimaryKeySelective(taskDO);
            // Existing schedules are always deleted, one by one, even when scheduleConfigs is
            // empty. So an empty list removes all schedules, while relations with a null list are
            // left as they are.
            List<ScheduleConfig> existSchedules = listScheduleConfig(task.getId());
            if (CollectionUtils.isNotEmpty(existSchedules)) {
                for (ScheduleConfig scheduleConfig : existSchedules) {
                    taskScheduleService.deleteSchedule(transactionSession, scheduleConfig, task.getUpdateOperator());
                }
            }
            if (CollectionUtils.isNotEmpty(scheduleConfigs)) {
                for (ScheduleConfig scheduleConfig : scheduleConfigs) {
                    scheduleConfig.setTaskId(task.getId());
                    scheduleConfig.setProcessId(task.getProcessId());
                }
                taskScheduleService.addScheduleConfig(transactionSession, scheduleConfigs, task.getUpdateOperator());
            }
            // A null relation list keeps the current relations; any other list, even an empty one,
            // becomes the full new set of predecessors.
            if (null != preTaskRel) {
                updateTaskRelation(taskRelationMapper, task, preTaskRel, task.getUpdateOperator());
            }
            return taskRs;
        });
        if (rs > 0) {
            TaskEvents taskEvents = new TaskEvents(task.getId());
            taskEvents.addEvent(TaskEvents.EventType.UPDATE_TASK, task);
            // The type comes from the stored row, because a selective update may carry a null type
            // on the model.
            taskObserverWrapper.onUpdate(existTask.getType(), taskEvents);
        }
        return rs;
    }

    /**
     * Updates only the task row, with no transaction and without touching schedules or relations.
     * A missing task raises StarmapRtException rather than the checked StarmapException.
     */
    @Override
    public int updateTask(Task task) {
        log.info("update task: {}", task);
        AssertUtils.notNull(task.getId(), "task id can't be null");
        TaskMapper taskMapper = sessionFactory.getTaskMapper();
        TaskDO existTask = taskMapper.selectByPrimaryKey(task.getId());
        AssertUtils.notNull(existTask, () -> new StarmapRtException(TASK_NOT_EXIST, "task not exist"));
        ObjectsUtils.putIfAbsent(task::getGmtUpdate, task::setGmtUpdate, Date::new);
        TaskDO taskDO = TaskConverter.INSTANCE.taskToDO(task);
        int taskRs = taskMapper.updateByPrimaryKeySelective(taskDO);
        if (taskRs > 0) {
            TaskEvents taskEvents = new TaskEvents(task.getId());
            taskEvents.addEvent(TaskEvents.EventType.UPDATE_TASK, task);
            taskObserverWrapper.onUpdate(existTask.getType(), taskEvents);
        }
        return taskRs;
    }

    /**
     * Replaces all of a task's schedules with the given list in one transaction. Returns the
     * number of new configs, not counting the deletions: with 2 existing schedules and 1 new one,
     * the result is 1, and a null or empty list removes all schedules and returns 0.
     */
    @Override
    public int updateTaskSchedule(Long taskId, List<ScheduleConfig> scheduleConfigs, String operator)
            throws StarmapException {
        log.info("update task schedule, taskId: {} , schedules: {} by {}", taskId, scheduleConfigs, operator);
        Task task = getById(taskId);
        AssertUtils.checkNotNull(task, TASK_NOT_EXIST);
        List<ScheduleConfig> updateScheduleConfigs = Optional.ofNullable(scheduleConfigs)
                .orElse(CollectionUtils.emptyList());
        int rs = sessionFactory.useTransaction(session -> {
            List<ScheduleConfig> existSchedules = listScheduleConfig(taskId);
            if (CollectionUtils.isNotEmpty(existSchedules)) {
                for (ScheduleConfig scheduleConfig : existSchedules) {
                    taskScheduleService.deleteSchedule(session, scheduleConfig, operator);
                }
            }
            // Each new config is stamped with the task's id and process id before it is handed on.
            for (ScheduleConfig updateScheduleConfig : updateScheduleConfigs) {
                updateScheduleConfig.setProcessId(task.getProcessId());
                updateScheduleConfig.setTaskId(task.getId());
            }
            taskScheduleService.addScheduleConfig(session, updateScheduleConfigs, operator);
            return updateScheduleConfigs.size();
        });
        return rs;
    }

    /**
     * Appends one schedule to an existing task without removing the others. It always returns 1
     * once the task exists, whatever addScheduleConfig does. The given config is changed in place
     * to hold the task id and process id.
     */
    @Override
    public int addTaskSchedule(Long taskId, ScheduleConfig scheduleConfig, String operator)
            throws StarmapException {
        log.info("add task schedule, taskId: {} , schedules:{} by {}", taskId, scheduleConfig, operator);
        Task task = getById(taskId);
        AssertUtils.checkNotNull(task, TASK_NOT_EXIST);
        sessionFactory.useTransaction(session -> {
            scheduleConfig.setTaskId(task.getId());
            scheduleConfig.setProcessId(task.getProcessId());
            taskScheduleService.addScheduleConfig(session, CollectionUtils.singletonList(scheduleConfig),
                    operator);
            return null;
        });
        return 1;
    }

    /**
     * Deletes one schedule config by its id after checking that the task exists. Returns 0 without
     * opening a transaction when no config has that id, otherwise 1.
     */
    @Override
    public int deleteTaskSchedule(Long taskId, Long scheduleConfigId, String operator)
            throws StarmapException {
        log.info("delete task schedule, taskId: {} , schedules:{} by {}", taskId, scheduleConfigId,operator);
        Task task = getById(taskId);
        // A missing task is reported with the runtime StarmapRtException, unlike the checked
        // exception used by most methods here.
        AssertUtils.notNull(task, () -> new StarmapRtException(TASK_NOT_EXIST));
        TaskQuartzScheduleMapper taskQuartzScheduleMapper = sessionFactory.getTaskQuartzScheduleMapper();
        TaskQuartzScheduleDO scheduleConfig = taskQuartzScheduleMapper.selectByPrimaryKey(scheduleConfigId);
        if (Objects.isNull(scheduleConfig)) {
            return 0;
        }
        sessionFactory.useTransaction(session -> {
            taskScheduleService.deleteSchedule(session,
                    TaskQuartzScheduleConverter.INSTANCE.scheduleToModel(scheduleConfig), operator);
            return null;
        });
        return 1;
    }


    /**
     * Returns the first of the task's schedule configs in the order the mapper lists them, or null
     * when there are none.
     */
    @Override
    public ScheduleConfig getScheduleConfig(Long taskId) {
        List<ScheduleConfig> scheduleConfigs = listScheduleConfig(taskId);
        return CollectionUtils.isEmpty(scheduleConfigs) ? null : scheduleConfigs.get(0);
    }

    /**
     * Reads through sessionFactory's mapper and not through a transaction session. Returns an
     * empty list when there are no rows.
     */
    @Override
    public List<ScheduleConfig> listScheduleConfig(Long taskId) {
        TaskQuartzScheduleMapper taskQuartzScheduleMapper = sessionFactory.getTaskQuartzScheduleMapper();
        List<TaskQuartzScheduleDO> taskQuartzScheduleList = taskQuartzScheduleMapper.
                listByTaskId(taskId);
        if (CollectionUtils.isEmpty(taskQuartzScheduleList)) {
            return CollectionUtils.emptyList();
        }
        return StreamUtils.toList(taskQuartzScheduleList, TaskQuartzScheduleConverter.INSTANCE::scheduleToModel);
    }

    /**
     * Makes the task's predecessor set equal to preTaskRel, with null treated as empty, so that
     * null removes every predecessor. Returns the number of relations inserted plus the number
     * deleted.
     */
    @Override
    public int updateTaskRelation(Long taskId, List<TaskRelation> preTaskRel, String operator)
            throws StarmapException {
        log.info("update task relation ,taskId: {} , relations:{} by {}", taskId, preTaskRel, operator);
        Task task = getById(taskId);
        AssertUtils.checkNotNull(task, TASK_NOT_EXIST);
        List<TaskRelation> updatePreTaskRel = Optional.ofNullable(preTaskRel).orElse(CollectionUtils.emptyList());
        int rs = sessionFactory.useTransaction(session -> {
            TaskRelationMapper taskRelationMapper = session.getTaskRelationMapper();
            return updateTaskRelation(taskRelationMapper, task, updatePreTaskRel, operator);
        });
        return rs;
    }


    /**
     * Adds predecessors the task does not already have; a preId that is already present is
     * skipped, and the relation is not changed. Returns the number of new relations, for example 1
     * when the task has preId 5 and the input holds 5 and 6.
     */
    @Override
    public int addTaskRelation(Long taskId, List<TaskRelation> preTaskRel, String operator)
            throws StarmapException {
        log.info("add task relation ,taskId: {} , relations:{} by {}", taskId, preTaskRel, operator);
        Task task = getById(taskId);
        AssertUtils.checkNotNull(task, TASK_NOT_EXIST);
        int rs = sessionFactory.useTransaction(session -> {
            TaskRelationMapper taskRelationMapper = session.getTaskRelationMapper();
            // listPreRelation yields the rows whose post side is this task, so their preIds are
            // the current predecessors.
            List<TaskRelation> existTaskRelationList = listPreRelation(task.getId());
            Set<Long> existPreTaskIds = StreamUtils.toSet(existTaskRelationList, TaskRelation::getPreId);
            List<TaskRelation> insertRelations = new ArrayList<>();
            for (TaskRelation relation : preTaskRel) {
                if (existPreTaskIds.contains(relation.getPreId())) {
                    continue;
                }
                TaskRelation newRelation = new TaskRelation();
                newRelation.setPreId(relation.getPreId());
                newRelation.setType(relation.getType());
                newRelation.setPostId(task.getId());
                newRelation.setCreateOperator(operator);
                newRelation.setUpdateOperator(operator);
                insertRelations.add(newRelation);
            }
            if (CollectionUtils.isNotEmpty(insertRelations)) {
                insertBatchTaskRelation(taskRelationMapper, task, insertRelations);
            }
            return insertRelations.size();
        });
        return rs;
    }

    /**
     * Removes the relations from the given predecessor ids to this task. Returns the count from
     * deleteBatchIds. For example, with existing preIds 1, 2 and 3 and preTaskIds [2, 9], only the
     * row for 2 is deleted, and 9 is ignored.
     */
    @Override
    public int deleteTaskRelation(Long taskId, List<Long> preTaskIds, String operator) throws StarmapException {
        log.info("delete task relation ,taskId: {} , relations:{} by {}", taskId, preTaskIds,operator);
        Task task = getById(taskId);
        AssertUtils.checkNotNull(task, TASK_NOT_EXIST);
        int rs = sessionFactory.useTransaction(session -> {
            TaskRelationMapper taskRelationMapper = session.getTaskRelationMapper();
            List<TaskRelation> existTaskRelationList = listPreRelation(task.getId());
            List<Long> deleteRelations = new ArrayList<>();
            // The deletion targets relation row ids, so the task's current relations are matched
            // against preTaskIds by their preId.
            for (TaskRelation existRelation : existTaskRelationList) {
                if (preTaskIds.contains(existRelation.getPreId())) {
                    deleteRelations.add(existRelation.getId());
                }
            }
            if (CollectionUtils.isNotEmpty(deleteRelations)) {
                return taskRelationMapper.deleteBatchIds(deleteRelations);
            }
            return 0;
        });
        return rs;
    }

    /**
     * Deletes relations by their own row ids. The ids are looked up first, so ids with no row are
     * dropped, and the method returns 0 when none of them exist.
     */
    @Override
    public int deleteTaskRelationByIds(List<Long> relationIds, String operator) throws StarmapException {
        log.info("delete task relations:{} by {}", relationIds,operator);
        if (CollectionUtils.isEmpty(relationIds)) {
            return 0;
        }
        List<TaskRelationDO> taskRelationDOS = sessionFactory.getTaskRelationMapper().listByIds(relationIds);
        List<Long> taskIds = new ArrayList<>();
        List<Long> deleteIds = new ArrayList<>();
        for (TaskRelationDO taskRelationDO : taskRelationDOS) {
            taskIds.add(taskRelationDO.getPostId());
            deleteIds.add(taskRelationDO.getId());
        }
        if (CollectionUtils.isEmpty(taskRelationDOS)) {
            return 0;
        }
        int rs = sessionFactory.useTransaction(session -> {
            if (CollectionUtils.isNotEmpty(deleteIds)) {
                return session.getTaskRelationMapper().deleteBatchIds(deleteIds);
            }
            return 0;
        });
        return rs;
    }

    /**
     * Relations whose post side is taskId, as the diff and delete methods use it. Returns an empty
     * list when there are none.
     */
    @Override
    public List<TaskRelation> listPreRelation(Long taskId) {
        TaskRelationMapper taskRelationMapper = sessionFactory.getTaskRelationMapper();
        List<TaskRelationDO> taskRelationList = taskRelationMapper.listPreRelation(taskId);
        if (CollectionUtils.isEmpty(taskRelationList)) {
            return CollectionUtils.emptyList();
        }
        return StreamUtils.toList(taskRelationList, TaskConverter.INSTANCE::relationToModel);
    }

    /**
     * The same lookup as listPreRelation but through the mapper's listPostRelation. Returns an
     * empty list when there are no rows.
     */
    @Override
    public List<TaskRelation> listPostRelation(Long taskId) {
        TaskRelationMapper taskRelationMapper = sessionFactory.getTaskRelationMapper();
        List<TaskRelationDO> taskRelationList = taskRelationMapper.listPostRelation(taskId);
        if (CollectionUtils.isEmpty(taskRelationList)) {
            return CollectionUtils.emptyList();
        }
        return StreamUtils.toList(taskRelationList, TaskConverter.INSTANCE::relationToModel);
    }

    /**
     * Returns relations for several tasks at once. An empty id list returns at once without a
     * query.
     */
    @Override
    public List<TaskRelation> listRelationByTaskIds(List<Long> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return CollectionUtils.emptyList();
        }
        return StreamUtils.toList(sessionFactory.getTaskRelationMapper().listByTaskIds(taskIds),
                TaskConverter.INSTANCE::relationToModel);
    }

    /**
     * Deletes one task, its relations and its schedules in one transaction, then sends DELETE_TASK
     * with the task as it was loaded before the delete. Throws TASK_NOT_EXIST when the id is
     * unknown. Returns the row count of the task delete.
     */
    @Override
    public int deleteTaskById(Long taskId, String operator) throws StarmapException {
        Task task = getById(taskId);
        log.info("delete task by id:{} by {}", taskId,operator);
        AssertUtils.checkNotNull(task, TASK_NOT_EXIST);
        int deleteRs = sessionFactory.useTransaction(session -> {
            TaskMapper taskMapper = session.getTaskMapper();
            // A fresh random UUID is made for each call and passed to deleteTaskByIds together
            // with the operator.
            String uuid = UUID.randomUUID().toString();
            int rs = taskMapper.deleteTaskByIds(CollectionUtils.singletonList(taskId), operator, uuid);
            deleteRelationsByTaskIds(session.getTaskRelationMapper(), CollectionUtils.singletonList(taskId));
            // Schedules are deleted one at a time through taskScheduleService, which gets each
            // config model and the operator.
            List<ScheduleConfig> scheduleConfigs = listScheduleConfig(taskId);
            for (ScheduleConfig scheduleConfig : scheduleConfigs) {
                taskScheduleService.deleteSchedule(session, scheduleConfig, operator);
            }
            return rs;
        });
        if (deleteRs > 0) {
            TaskEvents taskEvents = new TaskEvents(task.getId());
            taskEvents.addEvent(TaskEvents.EventType.DELETE_TASK, task);
            taskObserverWrapper.onDelete(task.getType(), taskEvents);
        }
        return deleteRs;
    }

    /**
     * Deletes the tasks that exist among taskIds; ids that are not found are skipped, and when
     * none are found the method returns 0 without a transaction. All tasks in the batch share one
     * UUID in the delete call. Relations and schedules of the deleted tasks are removed in the
     * same transaction.
     */
    @Override
    public int deleteTaskByIds(List<Long> taskIds, String operator) throws StarmapException {
        log.info("delete task by id:{} by {}", taskIds,operator);
        List<Task> tasks = listTaskByIds(taskIds);
        if (CollectionUtils.isEmpty(tasks)) {
            return 0;
        }
        Integer deleteRs = sessionFactory.useTransaction(session -> {
            TaskMapper taskMapper = session.getTaskMapper();
            // Only the ids of the tasks that were found are used, so the relation and schedule
            // cleanup never reaches unknown ids.
            List<Long> deleteTaskIds = StreamUtils.toList(tasks, Task::getId);
            String uuid = UUID.randomUUID().toString();
            int rs = taskMapper.deleteTaskByIds(deleteTaskIds, operator, uuid);
            log.info("actual delete task cnt:{}", rs);
            TaskRelationMapper taskRelationMapper = session.getTaskRelationMapper();
            int deleteRelation = deleteRelationsByTaskIds(taskRelationMapper, deleteTaskIds);
            log.info("actual delete task relation cnt:{}", deleteRelation);
            List<TaskQuartzScheduleDO> taskQuartzScheduleList = session.getTaskQuartzScheduleMapper()
                    .listByTaskIds(deleteTaskIds);
            for (TaskQuartzScheduleDO taskQuartzSchedule : taskQuartzScheduleList) {
                taskScheduleService
                        .deleteSchedule(session, TaskQuartzScheduleConverter.INSTANCE.scheduleToModel(taskQuartzSchedule),
                                operator);
            }
            log.info("actual delete task schedule config cnt:{}", taskQuartzScheduleList.size());
            return rs;
        });
        // One DELETE_TASK event per found task, sent only when the delete reported at least one
        // row.
        if (deleteRs > 0) {
            for (Task task : tasks) {
                TaskEvents taskEvents = new TaskEvents(task.getId());
                taskEvents.addEvent(TaskEvents.EventType.DELETE_TASK, task);
                taskObserverWrapper.onDelete(task.getType(), taskEvents);
            }
        }
        return deleteRs;
    }

    /**
     * Loads one task by primary key and converts it to the model, or returns null when there is no
     * row.
     */
    @Override
    public Task getById(Long id) {
        TaskDO taskDO = sessionFactory.getTaskMapper().selectByPrimaryKey(id);
        if (Objects.isNull(taskDO)) {
            return null;
        }
        return TaskConverter.INSTANCE.taskToModel(taskDO);
    }

    /**
     * Looks a task up by guid within a tenant, returning null when there is no match.
     */
    @Override
    public Task getByGuid(String tenantId, String guid) {
        TaskDO taskDO = sessionFactory.getTaskMapper().getByGuid(tenantId, guid);
        if (Objects.isNull(taskDO)) {
            return null;
        }
        return TaskConverter.INSTANCE.taskToModel(taskDO);
    }

    /**
     * Loads and converts the tasks for the given ids, in the order the mapper returns them.
     */
    @Override
    public List<Task> listTaskByIds(List<Long> ids) {
        List<TaskDO> taskDOS = sessionFactory.getTaskMapper().listTaskByIds(ids);
        return StreamUtils.toList(taskDOS, TaskConverter.INSTANCE::taskToModel);
    }

    /**
     * Fills the given page with the total count and one slice of results, and returns the same
     * page object. The count runs first; when the offset is at or past the total, the row query is
     * skipped. For example, with total 25, size 10 and offset 30, the records are empty and the
     * total is 25, while offset 20 fetches rows 21 to 25.
     */
    @Override
    public Page<Task> pageByQuery(Page<Task> page, TaskQuery taskQuery) {
        QueryEntity<TaskQuery> queryEntity = new QueryEntity<>(taskQuery);
        TaskMapper taskMapper = sessionFactory.getTaskMapper();
        int total = taskMapper.countTaskByQuery(queryEntity);
        queryEntity.limit(page.getOffset(), page.getSize());
        page.setTotal(total);
        if (page.getOffset() >= page.getTotal()) {
            page.setRecords(CollectionUtils.emptyList());
        } else {
            page.setRecords(StreamUtils.toList(taskMapper.pageTaskByQuery(queryEntity),
                    TaskConverter.INSTANCE::taskToModel));
        }
        return page;
    }

    /**
     * Uses the same page query as pageByQuery but with no limit set on the query entity.
     */
    @Override
    public List<Task> queryTask(TaskQuery taskQuery) {
        QueryEntity<TaskQuery> queryEntity = new QueryEntity<>(taskQuery);
        TaskMapper taskMapper = sessionFactory.getTaskMapper();
        return StreamUtils.toList(taskMapper.pageTaskByQuery(queryEntity), TaskConverter.INSTANCE::taskToModel);
    }

    /**
     * Builds a query that filters only on processId and runs it without a limit.
     */
    @Override
    public List<Task> listTaskByProcessId(Long processId) {
        TaskQuery taskQuery = new TaskQuery();
        taskQuery.setProcessId(processId);
        QueryEntity<TaskQuery> queryEntity = new QueryEntity<>(taskQuery);
        TaskMapper taskMapper = sessionFactory.getTaskMapper();
        return StreamUtils.toList(taskMapper.pageTaskByQuery(queryEntity),
                TaskConverter.INSTANCE::taskToModel);
    }

    /**
     * Requires guid, tenantId, workspaceId and type on a task before it is inserted, and throws
     * TASK_PARAM_EMPTY with a message naming the first field that is missing.
     */
    private void checkTask(Task task) throws StarmapException {
        AssertUtils.checkNotNull(task.getGuid(), TASK_PARAM_EMPTY, "task.guid can't be null");
        AssertUtils.checkNotNull(task.getTenantId(), TASK_PARAM_EMPTY, "task.tenantId can't be null");
        AssertUtils.checkNotNull(task.getWorkspaceId(), TASK_PARAM_EMPTY, "task.workspaceId can't be null");
        AssertUtils.checkNotNull(task.getType(), TASK_PARAM_EMPTY, "task.type can't be null");
    }

    /**
     * Requires a preId on each relation; an empty list passes.
     */
    private void checkTaskRelation(List<TaskRelation> relations) throws StarmapException {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        for (TaskRelation relation : relations) {
            AssertUtils.checkNotNull(relation.getPreId(), TASK_PARAM_EMPTY, "preId can't be null");
        }
    }

    /**
     * Diffs the task's current predecessors against preTaskRel by preId. For example, current
     * preIds {1, 2} and new {2, 3} insert the relation to 3, delete the row for 1 and return 2. A
     * preId in both sets keeps its stored row, so a different type given for it is not written.
     */
    private int updateTaskRelation(TaskRelationMapper taskRelationMapper, Task task, List<TaskRelation> preTaskRel,
                                   String operator) {
        List<TaskRelation> existTaskRelationList = listPreRelation(task.getId());
        Set<Long> existPreTaskIds = StreamUtils.toSet(existTaskRelationList, TaskRelation::getPreId);
        Set<Long> newPreTaskIds = StreamUtils.toSet(preTaskRel, TaskRelation::getPreId);
        List<TaskRelation> insertRelations = new ArrayList<>();
        List<Long> deleteRelations = new ArrayList<>();
        for (TaskRelation relation : preTaskRel) {
            if (existPreTaskIds.contains(relation.getPreId())) {
                continue;
            }
            TaskRelation newRelation = new TaskRelation();
            newRelation.setPreId(relation.getPreId());
            newRelation.setPostId(task.getId());
            newRelation.setType(relation.getType());
            newRelation.setCreateOperator(operator);
            newRelation.setUpdateOperator(operator);
            insertRelations.add(newRelation);
        }
        for (TaskRelation existRelation : existTaskRelationList) {
            if (!newPreTaskIds.contains(existRelation.getPreId())) {
                deleteRelations.add(existRelation.getId());
            }
        }
        // Inserts go before deletes, and both run on the caller's mapper, so they share the
        // caller's transaction.
        if (CollectionUtils.isNotEmpty(insertRelations)) {
            insertBatchTaskRelation(taskRelationMapper, task, insertRelations);
        }
        int deleteRs = 0;
        if (CollectionUtils.isNotEmpty(deleteRelations)) {
            deleteRs = taskRelationMapper.deleteBatchIds(deleteRelations);
        }
        return insertRelations.size() + deleteRs;
    }


    /**
     * Converts the task, marks the row as not deleted, inserts it and copies the generated id back
     * onto the model. The callers depend on this copy to attach configs and relations.
     */
    private int insertTask(TaskMapper taskMapper, Task task) {
        TaskDO taskDO = TaskConverter.INSTANCE.taskToDO(task);
        taskDO.setIsDelete(Boolean.FALSE);
        int taskRs = taskMapper.insertSelective(taskDO);
        task.setId(taskDO.getId());
        return taskRs;
    }

    /**
     * Stores relations with the task as the post side. postId and both operators are taken from
     * the task, overriding values on the relations, while the timestamps are filled with a new
     * Date through ObjectsUtils.putIfAbsent. Every relation must carry a preId; an empty list
     * returns without any insert.
     */
    private void insertBatchTaskRelation(TaskRelationMapper taskRelationMapper, Task task,
                                         List<TaskRelation> preTaskRel) {
        if (CollectionUtils.isEmpty(preTaskRel)) {
            return;
        }
        List<TaskRelationDO> taskRelationDOS = TaskConverter.INSTANCE.taskRelationToDOList(preTaskRel);
        for (TaskRelationDO taskRelationDO : taskRelationDOS) {
            AssertUtils.notNull(taskRelationDO.getPreId(), "preId");
            taskRelationDO.setPostId(task.getId());
            taskRelationDO.setCreateOperator(task.getCreateOperator());
            taskRelationDO.setUpdateOperator(task.getUpdateOperator());
            ObjectsUtils.putIfAbsent(taskRelationDO::getGmtUpdate, taskRelationDO::setGmtUpdate, Date::new);
            ObjectsUtils.putIfAbsent(taskRelationDO::getGmtCreate, taskRelationDO::setGmtCreate, Date::new);
        }
        taskRelationMapper.insertBatch(taskRelationDOS);
    }

    /**
     * Removes relations for the given task ids and returns the mapper's count, or 0 without a
     * query for an empty list.
     */
    private int deleteRelationsByTaskIds(TaskRelationMapper taskRelationMapper, List<Long> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return 0;
        }
        return taskRelationMapper.deleteByTaskIds(taskIds);
    }
}
