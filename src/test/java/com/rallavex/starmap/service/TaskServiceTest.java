package com.rallavex.starmap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.exception.ServiceErrorCode;
import com.rallavex.starmap.service.model.query.TaskQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TaskService rules the facade and scheduler job tests do not reach (their create/read/update/delete paths run
 * there): the task query the DELETE_TASK command pages by, and what multiAddTask and deleteTaskByIds leave behind.
 */
class TaskServiceTest {

    private static StarmapServiceFactory factory;
    private static TaskService taskService;

    @BeforeAll
    static void start() throws Exception {
        factory = StarmapTestSupport.startServiceFactory();
        taskService = factory.getTaskService();
    }

    @AfterAll
    static void stop() throws Exception {
        factory.close();
    }

    static Task task(String tenant, String guid) {
        Task task = new Task();
        task.setTenantId(tenant);
        task.setWorkspaceId("ws-" + tenant);
        task.setGuid(guid);
        task.setType("T");
        task.setCreateOperator("tester");
        return task;
    }

    /**
     * An empty id list matches no task, not every task of the tenant.
     */
    @Test
    void emptyIdsMatchNoTask() throws Exception {
        String tenant = "t-" + UUID.randomUUID();
        taskService.addTask(task(tenant, "db.down"));
        TaskQuery query = new TaskQuery();
        query.setTenantId(tenant);
        query.setIds(Collections.emptyList());
        assertEquals(0, taskService.pageByQuery(new Page<>(), query).getTotal());
    }

    /**
     * A pre task may be listed after the task that names it, and the count of added tasks is returned. The facade
     * passes pre-task guids through unchecked: an unknown one is refused here and nothing of the call stays.
     * Deleting then leaves no relation or schedule, and the guid can be used again.
     */
    @Test
    void multiAddRefusesUnknownPreGuidAndDeleteLeavesNothingBehind() throws Exception {
        String tenant = "t-" + UUID.randomUUID();
        MultiAddTask multi = new MultiAddTask();
        multi.setTasks(Arrays.asList(task(tenant, "b"), task(tenant, "a")));
        MultiAddTask.RawTaskRelation raw = new MultiAddTask.RawTaskRelation();
        raw.setPreGuid("a");
        raw.setType((byte) 1);
        multi.setRawTaskRelation(Collections.singletonMap("b", Collections.singletonList(raw)));
        ScheduleConfig cron = new ScheduleConfig();
        cron.setScheduleType(TaskScheduleType.CRON);
        ScheduleConfig.CronConfig cronConfig = new ScheduleConfig.CronConfig();
        cronConfig.setCron("0 0 1 * * ?");
        cron.setConfig(cronConfig);
        multi.setScheduleConfigs(Collections.singletonMap("a", Collections.singletonList(cron)));
        assertEquals(2, taskService.multiAddTask(multi));
        Task a = taskService.getByGuid(tenant, "a");
        Task b = taskService.getByGuid(tenant, "b");
        List<TaskRelation> relations = taskService.listRelationByTaskIds(Collections.singletonList(b.getId()));
        assertEquals(1, relations.size());
        assertEquals(a.getId(), relations.get(0).getPreId());
        assertEquals(1, taskService.listScheduleConfig(a.getId()).size());

        raw.setPreGuid("missing");
        multi.setTasks(Arrays.asList(task(tenant, "c"), task(tenant, "b2")));
        multi.setRawTaskRelation(Collections.singletonMap("b2", Collections.singletonList(raw)));
        StarmapException e = assertThrows(StarmapException.class, () -> taskService.multiAddTask(multi));
        assertEquals(ServiceErrorCode.TASK_NOT_EXIST, e.getErrorCode());
        assertNull(taskService.getByGuid(tenant, "c"));

        assertEquals(2, taskService.deleteTaskByIds(Arrays.asList(a.getId(), b.getId()), "tester"));
        assertTrue(taskService.listTaskByIds(Arrays.asList(a.getId(), b.getId())).isEmpty());
        assertTrue(taskService.listRelationByTaskIds(Collections.singletonList(b.getId())).isEmpty());
        assertTrue(taskService.listScheduleConfig(a.getId()).isEmpty());
        assertEquals(1, taskService.addTask(task(tenant, "a")));
    }
}
