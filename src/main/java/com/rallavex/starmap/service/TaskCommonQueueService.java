package com.rallavex.starmap.service;

import com.rallavex.starmap.core.model.QueueTriggerMessage;

import java.util.List;

/**
 * 通用消息队列服务
 */
public interface TaskCommonQueueService {

    /**
     * 发送消息
     * @param queueName
     * @param message
     * @param delaySeconds
     */
    void offerMessage(String queueName, String message, long delaySeconds);

    /**
     * 发送消息
     * @param queueName
     * @param message
     */
    void offerMessage(String queueName, String message);


    /**
     * 拉取消息
     * @param queueName
     * @param maxConsumers
     */
    List<QueueTriggerMessage> pullMessage(String queueName, long maxConsumers);

    /**
     * 消费完成，移除消息
     * @param messageId
     */
    void commitMessage(String messageId);

    /**
     * 重置消息状态
     * @param messageId
     */
    void resetMessage(String messageId);

    /**
     * 查询队列消息
     * @param queueName
     * @param maxConsumers
     * @param orderStrategy
     * @return
     */
    List<QueueTriggerMessage> selectMessage(String queueName, long maxConsumers, String orderStrategy);

    /**
     * 移动消息到队列
     * @param messageIds
     * @param queueName
     */
    void moveMessageToQueue(List<String> messageIds, String queueName);
}
