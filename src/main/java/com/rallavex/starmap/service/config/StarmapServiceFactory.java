/*
 * Builds and owns the service implementations that share one DataSource. start() creates the
 * SessionFactory, registers one implementation per service interface in a class-keyed map, and
 * then starts each one that implements LifeCycle. The public getters look the service up by
 * interface class and throw SchedulerException until start() has registered it. close() closes the
 * LifeCycle services, then the SessionFactory, and finally shuts down the scheduled executor that
 * the queue and execution services share.
 */
package com.rallavex.starmap.service.config;

import com.rallavex.starmap.common.concurrent.DefaultThreadFactory;
import com.rallavex.starmap.common.concurrent.LifeCycle;
import com.rallavex.starmap.service.TaskCommonQueueService;
import com.rallavex.starmap.service.TaskExecutionService;
import com.rallavex.starmap.service.TaskInstanceService;
import com.rallavex.starmap.service.TaskLockService;
import com.rallavex.starmap.service.TaskProcessInstanceService;
import com.rallavex.starmap.service.TaskProcessService;
import com.rallavex.starmap.service.TaskScheduleService;
import com.rallavex.starmap.service.TaskService;
import com.rallavex.starmap.service.exception.SchedulerException;
import com.rallavex.starmap.service.impl.TaskCommonQueueServiceImpl;
import com.rallavex.starmap.service.impl.TaskExecutionServiceImpl;
import com.rallavex.starmap.service.impl.TaskInstanceServiceImpl;
import com.rallavex.starmap.service.impl.TaskLockServiceImpl;
import com.rallavex.starmap.service.impl.TaskProcessInstanceServiceImpl;
import com.rallavex.starmap.service.impl.TaskProcessServiceImpl;
import com.rallavex.starmap.service.impl.TaskScheduleServiceImpl;
import com.rallavex.starmap.service.impl.TaskServiceImpl;
import com.rallavex.starmap.service.mybatis.SessionFactory;
import com.rallavex.starmap.service.observer.TaskObserverWrapper;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工厂类
 */
public class StarmapServiceFactory implements LifeCycle {

    private static final Logger log = LoggerFactory.getLogger(StarmapServiceFactory.class);


    private final DataSource dataSource;

    private final TaskObserverWrapper taskObserverWrapper;

    private final ServiceProperties serviceProperties;

    private final TaskProperties taskProperties;

    /**
     * Assigned only in start(). It stays null before then, and getSessionFactory returns that
     * null.
     */
    private SessionFactory sessionFactory;

    /**
     * Created in the constructor, so close() can shut it down even if start() never ran. It is
     * handed to both TaskCommonQueueServiceImpl and TaskExecutionServiceImpl.
     */
    private final ScheduledExecutorService executorService;

    /**
     * Maps each service interface to its implementation. addService overwrites any earlier entry
     * for the same class.
     */
    private Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<>();

    public TaskService getTaskService(){
        return getService(TaskService.class);
    }

    public TaskProcessService getTaskProcessService(){
        return getService(TaskProcessService.class);
    }

    public TaskInstanceService getTaskInstanceService(){
        return getService(TaskInstanceService.class);
    }

    public TaskProcessInstanceService getTaskProcessInstanceService(){
        return getService(TaskProcessInstanceService.class);
    }

    public TaskScheduleService getTaskScheduleService(){
        return getService(TaskScheduleService.class);
    }

    public TaskLockService getTaskLockService(){
        return getService(TaskLockService.class);
    }

    public TaskCommonQueueService getTaskCommonQueueService(){
        return getService(TaskCommonQueueService.class);
    }


    public TaskExecutionService getTaskExecutingService(){
        return getService(TaskExecutionService.class);
    }

    /**
     * The unchecked cast holds because addService's signature pairs each Class<T> key with a T
     * value. A missing key, for example any getter called before start(), raises
     * SchedulerException instead of returning null.
     */
    private <T> T getService(Class<T> tClass){
        Object o = this.serviceMap.get(tClass);
        if(o == null){
            throw new SchedulerException(String.format("serivce %s 不存在", tClass));
        }
        return (T) o;
    }

    private  <T> void addService(Class<T> tClass, T service){
        serviceMap.put(tClass, service);
    }

    public StarmapServiceFactory(DataSource dataSource, ServiceProperties serviceProperties,
                                 TaskProperties taskProperties, TaskObserverWrapper taskObserverWrapper) {
        this.dataSource = dataSource;
        this.serviceProperties = serviceProperties;
        this.taskProperties = taskProperties;
        this.taskObserverWrapper = taskObserverWrapper;
        // The core pool size equals the processor count, so a machine with 8 available processors
        // gets 8 core threads named by the Starmap-Service thread factory.
        executorService = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), new DefaultThreadFactory("Starmap-Service"));
    }

    public TaskObserverWrapper getTaskObserverWrapper() {
        return taskObserverWrapper;
    }


    @Override
    public void start() throws Exception {
        // Fails with NullPointerException before anything is built or registered.
        Objects.requireNonNull(dataSource, "datasource is null");
        sessionFactory = new SessionFactory(dataSource, serviceProperties);
        sessionFactory.start();
        // Registration order matters. TaskServiceImpl reads getTaskScheduleService() in the next
        // line, and TaskProcessServiceImpl reads both that and getTaskService(). If either were
        // registered later, the getter would throw SchedulerException.
        addService(TaskScheduleService.class, new TaskScheduleServiceImpl(sessionFactory));
        addService(TaskService.class, new TaskServiceImpl(sessionFactory, taskObserverWrapper, getTaskScheduleService()));
        addService(TaskInstanceService.class, new TaskInstanceServiceImpl(sessionFactory));
        addService(TaskProcessInstanceService.class, new TaskProcessInstanceServiceImpl(sessionFactory));
        addService(TaskLockService.class, new TaskLockServiceImpl(sessionFactory));
        addService(TaskCommonQueueService.class, new TaskCommonQueueServiceImpl(sessionFactory, this.executorService));
        addService(TaskExecutionService.class, new TaskExecutionServiceImpl(sessionFactory, this.executorService));
        addService(TaskProcessService.class, new TaskProcessServiceImpl(sessionFactory, getTaskService(), getTaskScheduleService()));

        // LifeCycle services start in the map's iteration order, which ConcurrentHashMap does not
        // tie to registration order. The first failure is logged and rethrown, so services later
        // in the iteration stay unstarted while those already started keep running.
        for (Object value : serviceMap.values()) {
            if(value instanceof LifeCycle){
                try {
                    ((LifeCycle) value).start();
                }catch (Exception e){
                    log.error(String.format("start service %s error", value.getClass()), e);
                    throw e;
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Each close failure is logged and swallowed, so one failing service does not stop the
        // rest from closing.
        for (Object value : serviceMap.values()) {
            if(value instanceof LifeCycle){
                try {
                    ((LifeCycle) value).close();
                }catch (Exception e){
                    log.error(String.format("close service %s error", value.getClass()), e);
                }
            }
        }
        // Closed after the services, which were built on it; null when start() never built it.
        try {
            if (sessionFactory != null) {
                sessionFactory.close();
            }
        } finally {
            // Sits in finally so the executor is shut down even when sessionFactory.close()
            // throws. shutdown() stops new submissions but does not wait for queued tasks to
            // finish.
            executorService.shutdown();
        }
    }

    /**
     * Returns null until start() has run.
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }


    public ServiceProperties getServiceProperties() {
        return serviceProperties;
    }
}
