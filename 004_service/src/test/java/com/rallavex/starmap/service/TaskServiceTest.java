package com.rallavex.starmap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskQuartzTriggerStatus;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.exception.ServiceErrorCode;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.service.observer.TaskObserver;
import com.rallavex.starmap.service.observer.event.TaskEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * TaskService on MariaDB through a started StarmapServiceFactory.
 */
class TaskServiceTest {

    private static StarmapServiceFactory factory;
    private static TaskService taskService;
    private static JdbcTemplate jdbc;
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void start() throws Exception {
        factory = StarmapTestSupport.startServiceFactory();
        taskService = factory.getTaskService();
        jdbc = new JdbcTemplate(StarmapTestSupport.dataSource());
        factory.getTaskObserverWrapper().registerObserver(new TaskObserver() {
            public List<String> supportType() {
                return Collections.singletonList("OBSERVED");
            }

            public void onCreate(TaskEvents e) {
                EVENTS.add("create:" + e.getTaskId());
            }

            public void onUpdate(TaskEvents e) {
                EVENTS.add("update:" + e.getTaskId());
            }

            public void onDelete(TaskEvents e) {
                EVENTS.add("delete:" + ((Task) e.getEvents().get(0).getContent()).getGuid());
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        factory.close();
    }

    static Task task(String tenant, String guid, String type) {
        Task task = new Task();
        task.setTenantId(tenant);
        task.setWorkspaceId("ws-" + tenant);
        task.setGuid(guid);
        task.setType(type);
        task.setCreateOperator("tester");
        task.setUpdateOperator("tester");
        Map<String, Object> data = new HashMap<>();
        data.put("k", "v1");
        task.setData(data);
        return task;
    }

    static ScheduleConfig cron(String expression) {
        ScheduleConfig config = new ScheduleConfig();
        config.setScheduleType(TaskScheduleType.CRON);
        ScheduleConfig.CronConfig cronConfig = new ScheduleConfig.CronConfig();
        cronConfig.setCron(expression);
        config.setConfig(cronConfig);
        return config;
    }

    static TaskRelation pre(Long preId) {
        TaskRelation relation = new TaskRelation();
        relation.setPreId(preId);
        relation.setType((byte) 1);
        return relation;
    }

    private List<Map<String, Object>> triggers(Long scheduleId) {
        return jdbc.queryForList("SELECT * FROM task_quartz_trigger WHERE schedule_id = ?", scheduleId);
    }

    @Test
    void taskLifecycle() throws Exception {
        String tenant = "t-" + UUID.randomUUID();
        Task upstream = task(tenant, "db.up", "OBSERVED");
        assertEquals(1, taskService.addTask(upstream));
        Task task = task(tenant, "db.down", "OBSERVED");
        assertEquals(1, taskService.addTask(task, cron("0 0 3 * * ?"), Collections.singletonList(pre(upstream.getId()))));
        assertNotNull(task.getId());

        // read by id and by (tenant, guid)
        Task read = taskService.getById(task.getId());
        assertEquals("db.down", read.getGuid());
        assertEquals("v1", read.getData().get("k"));
        assertEquals(task.getId(), taskService.getByGuid(tenant, "db.down").getId());
        assertEquals(upstream.getId(), taskService.listPreRelation(task.getId()).get(0).getPreId());
        assertEquals(task.getId(), taskService.listPostRelation(upstream.getId()).get(0).getPostId());

        // the CRON schedule has a waiting trigger at the next 03:00
        ScheduleConfig schedule = taskService.getScheduleConfig(task.getId());
        assertEquals(TaskScheduleType.CRON, schedule.getScheduleType());
        assertEquals("0 0 3 * * ?", ((ScheduleConfig.CronConfig) schedule.getConfig()).getCron());
        Map<String, Object> trigger = triggers(schedule.getId()).get(0);
        assertEquals(TaskQuartzTriggerStatus.WAITING.getValue(), ((Number) trigger.get("status")).byteValue());
        long next = ((Number) trigger.get("next_trigger_time")).longValue();
        assertTrue(next > System.currentTimeMillis() / 1000 && next <= System.currentTimeMillis() / 1000 + 86400);

        // page by query: tenant, guid prefix, paging
        TaskQuery query = new TaskQuery();
        query.setTenantId(tenant);
        Page<Task> page = new Page<>();
        page.setSize(1);
        page = taskService.pageByQuery(page, query);
        assertEquals(2, page.getTotal());
        assertEquals(Collections.singletonList(upstream.getId()), Arrays.asList(page.getRecords().get(0).getId()));
        query.setGuidPrefix("db.d");
        assertEquals(1, taskService.queryTask(query).size());
        query.setGuidPrefix(null);
        query.setIds(Arrays.asList(task.getId(), -1L));
        assertEquals(task.getId(), taskService.queryTask(query).get(0).getId());

        // update
        Task update = new Task();
        update.setId(task.getId());
        update.setData(Collections.singletonMap("k", "v2"));
        update.setUpdateOperator("other");
        assertEquals(1, taskService.updateTask(update));
        assertEquals("v2", taskService.getById(task.getId()).getData().get("k"));
        assertEquals("db.down", taskService.getById(task.getId()).getGuid());

        // switch the schedule off and on, then delete it
        TaskScheduleService scheduleService = factory.getTaskScheduleService();
        scheduleService.switchTaskSchedule(schedule.getId(), false);
        assertTrue(triggers(schedule.getId()).isEmpty());
        assertEquals(Boolean.FALSE, scheduleService.getById(schedule.getId()).getSwitchFlag());
        scheduleService.switchTaskSchedule(schedule.getId(), true);
        assertEquals(1, triggers(schedule.getId()).size());
        assertEquals(1, taskService.deleteTaskSchedule(task.getId(), schedule.getId(), "tester"));
        assertTrue(taskService.listScheduleConfig(task.getId()).isEmpty());
        assertTrue(triggers(schedule.getId()).isEmpty());

        // a second task with the same guid in the tenant is refused, and the transaction leaves nothing
        StarmapException duplicate = assertThrows(StarmapException.class,
                () -> taskService.addTask(task(tenant, "db.down", "OBSERVED"), cron("0 0 4 * * ?"), null));
        assertEquals(ServiceErrorCode.TRANSACTION_ERROR, duplicate.getErrorCode());
        assertEquals(1, taskService.queryTask(guidQuery(tenant, "db.down")).size());

        // delete: gone by id and guid, relations removed, guid reusable, observers told
        assertEquals(1, taskService.deleteTaskById(task.getId(), "tester"));
        assertNull(taskService.getById(task.getId()));
        assertNull(taskService.getByGuid(tenant, "db.down"));
        assertTrue(taskService.listPostRelation(upstream.getId()).isEmpty());
        Task again = task(tenant, "db.down", "OBSERVED");
        taskService.addTask(again);
        assertTrue(again.getId() > task.getId());
        assertTrue(EVENTS.containsAll(Arrays.asList("create:" + task.getId(), "update:" + task.getId(), "delete:db.down")));
    }

    private static TaskQuery guidQuery(String tenant, String guid) {
        TaskQuery query = new TaskQuery();
        query.setTenantId(tenant);
        query.setGuid(guid);
        return query;
    }

    @Test
    void multiAddResolvesRelationsByGuidAndRefusesUnknownGuid() throws Exception {
        String tenant = "t-" + UUID.randomUUID();
        MultiAddTask multi = new MultiAddTask();
        multi.setTasks(Arrays.asList(task(tenant, "a", "T"), task(tenant, "b", "T")));
        MultiAddTask.RawTaskRelation raw = new MultiAddTask.RawTaskRelation();
        raw.setPreGuid("a");
        raw.setType((byte) 1);
        multi.setRawTaskRelation(Collections.singletonMap("b", Collections.singletonList(raw)));
        multi.setScheduleConfigs(Collections.singletonMap("a", Collections.singletonList(cron("0 0 1 * * ?"))));
        taskService.multiAddTask(multi);
        Task a = taskService.getByGuid(tenant, "a");
        Task b = taskService.getByGuid(tenant, "b");
        assertEquals(a.getId(), taskService.listPreRelation(b.getId()).get(0).getPreId());
        assertEquals(1, taskService.listScheduleConfig(a.getId()).size());

        raw.setPreGuid("missing");
        multi.setTasks(Arrays.asList(task(tenant, "c", "T"), task(tenant, "b2", "T")));
        multi.setRawTaskRelation(Collections.singletonMap("b2", Collections.singletonList(raw)));
        StarmapException e = assertThrows(StarmapException.class, () -> taskService.multiAddTask(multi));
        assertEquals(ServiceErrorCode.TASK_NOT_EXIST, e.getErrorCode());
        assertNull(taskService.getByGuid(tenant, "c"));

        // batch delete removes tasks, relations and schedules
        assertEquals(2, taskService.deleteTaskByIds(Arrays.asList(a.getId(), b.getId()), "tester"));
        assertTrue(taskService.listTaskByIds(Arrays.asList(a.getId(), b.getId())).isEmpty());
        assertTrue(taskService.listRelationByTaskIds(Collections.singletonList(b.getId())).isEmpty());
        assertTrue(taskService.listScheduleConfig(a.getId()).isEmpty());
    }

    @Test
    void updateSelectiveReplacesSchedulesAndRelations() throws Exception {
        String tenant = "t-" + UUID.randomUUID();
        Task p1 = task(tenant, "p1", "T");
        Task p2 = task(tenant, "p2", "T");
        taskService.addTask(p1);
        taskService.addTask(p2);
        Task task = task(tenant, "x", "T");
        taskService.addTask(task, cron("0 0 2 * * ?"), Collections.singletonList(pre(p1.getId())));

        ScheduleConfig interval = new ScheduleConfig();
        interval.setScheduleType(TaskScheduleType.INTERVAL);
        ScheduleConfig.IntervalConfig intervalConfig = new ScheduleConfig.IntervalConfig();
        intervalConfig.setIntervalCnt(2);
        intervalConfig.setTimeUnit(ScheduleConfig.TimeUnit.HOUR);
        interval.setConfig(intervalConfig);
        Task update = new Task();
        update.setId(task.getId());
        taskService.updateTaskSelective(update, Collections.singletonList(interval), Collections.singletonList(pre(p2.getId())));

        List<ScheduleConfig> schedules = taskService.listScheduleConfig(task.getId());
        assertEquals(1, schedules.size());
        assertEquals(TaskScheduleType.INTERVAL, schedules.get(0).getScheduleType());
        assertEquals(1, triggers(schedules.get(0).getId()).size());
        assertEquals(Collections.singletonList(p2.getId()),
                Arrays.asList(taskService.listPreRelation(task.getId()).get(0).getPreId()));

        // an invalid cron is refused and rolls the whole add back
        assertThrows(StarmapException.class, () -> taskService.addTask(task(tenant, "bad", "T"), cron("not a cron"), null));
        assertNull(taskService.getByGuid(tenant, "bad"));
    }
}
