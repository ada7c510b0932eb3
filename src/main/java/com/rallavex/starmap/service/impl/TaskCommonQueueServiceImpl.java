/*
 * Stores queue messages as table rows and hands them out through a claim-then-commit cycle.
 * offerMessage inserts a row whose trigger time is now plus the delay. pullMessage claims due rows
 * under a fresh fetch id, trims them to the caller's limit and returns them. The caller then
 * deletes each message with commitMessage or releases it with resetMessage. A background job,
 * started by start() and cancelled by close(), runs every minute and resets claims older than
 * thirty minutes, so rows claimed by a consumer that never commits can be pulled again.
 */
package com.rallavex.starmap.service.impl;

import com.rallavex.starmap.common.concurrent.LifeCycle;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StreamUtils;
import com.rallavex.starmap.core.model.QueueTriggerMessage;
import com.rallavex.starmap.service.TaskCommonQueueService;
import com.rallavex.starmap.service.mapper.TaskCommonQueueMapper;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.po.TaskCommonQueueDO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 task_common_queue 表的消息队列。triggerTime 为毫秒时间戳，到期后才能被拉取；
 * 拉取时先用 fetchId 认领消息，消费完成后删除，认领超时未提交的消息会被重置以便再次拉取。
 */
public class TaskCommonQueueServiceImpl implements TaskCommonQueueService, LifeCycle {

    private static final Logger log = LoggerFactory.getLogger(TaskCommonQueueServiceImpl.class);

    /**
     * 认领后未提交的超时时间
     */
    private static final long FETCH_TIMEOUT_SECONDS = 30 * 60L;

    /**
     * Delay before the first reset run, and between the end of one run and the start of the next,
     * in seconds.
     */
    private static final long RESET_INTERVAL_SECONDS = 60L;

    private final SessionFactory sessionFactory;

    private final ScheduledExecutorService executorService;

    /**
     * Null until start() runs; close() checks for null before cancelling.
     */
    private ScheduledFuture<?> resetFuture;

    public TaskCommonQueueServiceImpl(SessionFactory sessionFactory, ScheduledExecutorService executorService) {
        this.sessionFactory = sessionFactory;
        this.executorService = executorService;
    }

    @Override
    public void start() throws Exception {
        resetFuture = executorService.scheduleWithFixedDelay(this::resetTimeoutMessages, RESET_INTERVAL_SECONDS,
                RESET_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        if (resetFuture != null) {
            // Passing false lets a reset that is already running finish instead of interrupting
            // its database call.
            resetFuture.cancel(false);
        }
    }

    /**
     * 重置认领超时的消息
     */
    private void resetTimeoutMessages() {
        // Every exception is caught and logged, because an exception escaping a
        // scheduleWithFixedDelay task would suppress all later runs.
        try {
            // Cut-off is now minus 1800 s; for example, now = 2,000,000 ms gives a cut-off of
            // 200,000 ms, and only claims stamped before that are reset.
            Date timeout = new Date(System.currentTimeMillis() - FETCH_TIMEOUT_SECONDS * 1000L);
            int rs = mapper().resetTimeoutMessageByFetchTime(timeout);
            if (rs > 0) {
                log.warn("reset {} timeout queue messages", rs);
            }
        } catch (Exception e) {
            log.error("reset timeout queue messages error", e);
        }
    }

    @Override
    public void offerMessage(String queueName, String message, long delaySeconds) {
        Date now = new Date();
        TaskCommonQueueDO queueDO = new TaskCommonQueueDO();
        queueDO.setId(UUID.randomUUID().toString());
        queueDO.setName(queueName);
        queueDO.setMessage(message);
        // Negative delays are clamped to zero: a delay of -5 gives triggerTime = now, while a
        // delay of 30 gives now + 30000 ms.
        queueDO.setTriggerTime(now.getTime() + Math.max(0L, delaySeconds) * 1000L);
        queueDO.setGmtCreate(now);
        queueDO.setGmtUpdate(now);
        mapper().insertSelective(queueDO);
    }

    @Override
    public void offerMessage(String queueName, String message) {
        offerMessage(queueName, message, 0L);
    }

    /**
     * 认领到期消息，最多返回 maxConsumers 条（不大于 0 时不限），多认领的消息立即重置
     */
    @Override
    public List<QueueTriggerMessage> pullMessage(String queueName, long maxConsumers) {
        TaskCommonQueueMapper mapper = mapper();
        // A new random fetch id on each call keeps the rows claimed by this pull apart from those
        // of concurrent pulls.
        String fetchId = UUID.randomUUID().toString();
        Date now = new Date();
        // When the claim step reports zero or fewer rows, an empty list is returned and the second
        // query is never run.
        if (mapper.preFetchMessage(queueName, fetchId, now, now.getTime()) <= 0) {
            return CollectionUtils.emptyList();
        }
        List<TaskCommonQueueDO> messages = mapper.pullMessage(fetchId);
        // Example: with maxConsumers 3 and 5 claimed rows, rows 3 and 4 are reset and rows 0 to 2
        // are returned. The int casts cannot overflow here because maxConsumers is smaller than
        // the list size.
        if (maxConsumers > 0 && messages.size() > maxConsumers) {
            List<TaskCommonQueueDO> surplus = messages.subList((int) maxConsumers, messages.size());
            mapper.resetTimeoutMessage(StreamUtils.toList(surplus, TaskCommonQueueDO::getId));
            // Copied into a new ArrayList so the result no longer depends on the original list
            // through a subList view.
            messages = new ArrayList<>(messages.subList(0, (int) maxConsumers));
        }
        return StreamUtils.toList(messages, this::toMessage);
    }

    @Override
    public void commitMessage(String messageId) {
        // Deleting the row is what commits a pulled message; after that no reset can make it
        // pullable again.
        mapper().deleteByPrimaryKey(messageId);
    }

    @Override
    public void resetMessage(String messageId) {
        // Reuses the batch reset with a one-element list, so the message becomes pullable again
        // without waiting for the thirty-minute timeout.
        mapper().resetTimeoutMessage(CollectionUtils.singletonList(messageId));
    }

    /**
     * 只查询不认领；orderStrategy 为 DESC 时按触发时间倒序，否则正序
     */
    @Override
    public List<QueueTriggerMessage> selectMessage(String queueName, long maxConsumers, String orderStrategy) {
        // Only messages due by now are read. Sorting and limiting happen in memory after the
        // query, so every due row of the queue is loaded first.
        List<TaskCommonQueueDO> messages = mapper().selectMessage(queueName, System.currentTimeMillis(), null);
        Comparator<TaskCommonQueueDO> comparator = Comparator.comparing(TaskCommonQueueDO::getTriggerTime);
        if ("DESC".equalsIgnoreCase(orderStrategy)) {
            comparator = comparator.reversed();
        }
        // A limit of 0 or less becomes Long.MAX_VALUE, meaning no limit. Example: limit 2 over
        // trigger times 5, 1, 3 gives 1, 3 in ascending order or 5, 3 in descending order.
        return messages.stream().sorted(comparator)
                .limit(maxConsumers > 0 ? maxConsumers : Long.MAX_VALUE)
                .map(this::toMessage).collect(Collectors.toList());
    }

    @Override
    public void moveMessageToQueue(List<String> messageIds, String queueName) {
        // A null or empty id list skips the update entirely.
        if (CollectionUtils.isEmpty(messageIds)) {
            return;
        }
        mapper().updateQueueNameByIds(messageIds, queueName);
    }

    /**
     * Copies id, name, message, trigger time and creation time; gmtUpdate is not carried into the
     * result.
     */
    private QueueTriggerMessage toMessage(TaskCommonQueueDO queueDO) {
        QueueTriggerMessage message = new QueueTriggerMessage();
        message.setId(queueDO.getId());
        message.setName(queueDO.getName());
        message.setMessage(queueDO.getMessage());
        message.setTriggerTime(queueDO.getTriggerTime());
        message.setGmtCreate(queueDO.getGmtCreate());
        return message;
    }

    /**
     * The mapper is looked up from the SessionFactory on each call rather than kept in a field.
     */
    private TaskCommonQueueMapper mapper() {
        return sessionFactory.getTaskCommonQueueMapper();
    }
}
