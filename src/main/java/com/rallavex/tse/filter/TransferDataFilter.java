/*
 * Carries a trace id and the current operator across Dubbo calls as invocation attachments. Before
 * the call, the consumer side attaches both values. The provider side reads them back into MDC and
 * Holder, and the finally block clears Holder once the invocation returns or throws.
 */
package com.rallavex.tse.filter;

import com.rallavex.tse.common.util.Holder;

import java.util.UUID;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.MDC;

/**
 * Runs on both sides of each Dubbo call. Consumers attach a trace id and the current operator, and
 * providers copy them into the logging MDC and Holder.
 */
@Activate(group = {"provider", "consumer"})
public class TransferDataFilter implements Filter {

    private static final String TRACE_ID = "traceId";
    private static final String USER_ID = "USER_ID";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext rpcContext = RpcContext.getContext();
        before(rpcContext);
        // The finally block runs cleanup even when the invocation throws, so a pooled provider
        // thread does not carry one caller's operator into the next request.
        try {
            return invoker.invoke(invocation);
        } finally {
            after(rpcContext);
        }
    }

    private void after(RpcContext rpcContext) {
        if (rpcContext.isProviderSide()) {
            Holder.clear();
        }
    }

    private void before(RpcContext rpcContext) {
        if (rpcContext.isConsumerSide()) {
            String traceId = MDC.get(TRACE_ID);
            // An existing trace id is reused so that a request keeps the same id across every hop;
            // when there is none, a random UUID starts a new trace.
            traceId = (traceId == null ? UUID.randomUUID().toString() : traceId);
            rpcContext.setAttachment(TRACE_ID, traceId);
            rpcContext.setAttachment(USER_ID, Holder.getCurrentOperator());
        } else if (rpcContext.isProviderSide()) {
            String traceId = rpcContext.getAttachment(TRACE_ID);
            MDC.put(TRACE_ID, traceId);
            Holder.setCurrentOperator(rpcContext.getAttachment(USER_ID));
        }
    }

}
