package com.rallavex.starmap.scheduler.interceptor;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拦截器链，按注册顺序调用各拦截器；通知类方法的异常只记录日志
 */
public class InterceptorChain implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(InterceptorChain.class);

    private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    public void addInterceptors(List<Interceptor> interceptorList) {
        if (interceptorList != null) {
            interceptors.addAll(interceptorList);
        }
    }

    @Override
    public boolean beforeExecute(TaskExecutionContext tec) {
        for (Interceptor interceptor : interceptors) {
            if (!interceptor.beforeExecute(tec)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ExecutionResult execute(InterceptorChainInvoker invoker, TaskExecutionContext tec) {
        invoker.setInterceptors(interceptors.iterator());
        return invoker.invoke(tec);
    }

    @Override
    public void onHangUp(TaskExecutionContext tec) {
        for (Interceptor interceptor : interceptors) {
            try {
                interceptor.onHangUp(tec);
            } catch (Exception e) {
                log.error("interceptor {} onHangUp error", interceptor.getClass(), e);
            }
        }
    }

    @Override
    public void onCallBack(TaskExecutionContext tec) {
        for (Interceptor interceptor : interceptors) {
            try {
                interceptor.onCallBack(tec);
            } catch (Exception e) {
                log.error("interceptor {} onCallBack error", interceptor.getClass(), e);
            }
        }
    }

    @Override
    public void onComplete(TaskExecutionContext tec, ExecutionResult exeResult) {
        for (Interceptor interceptor : interceptors) {
            try {
                interceptor.onComplete(tec, exeResult);
            } catch (Exception e) {
                log.error("interceptor {} onComplete error", interceptor.getClass(), e);
            }
        }
    }

    @Override
    public void onAfter(TaskExecutionContext tec, ExecutionResult exeResult) {
        for (Interceptor interceptor : interceptors) {
            try {
                interceptor.onAfter(tec, exeResult);
            } catch (Exception e) {
                log.error("interceptor {} onAfter error", interceptor.getClass(), e);
            }
        }
    }
}
