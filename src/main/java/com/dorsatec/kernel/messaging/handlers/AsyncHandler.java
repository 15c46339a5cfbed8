/*
 * Runs message dispatch off the caller's thread. handleCommittedMessage wraps the message and its
 * Dispatcher in a task and submits it to a fixed thread pool shared by every AsyncHandler. Each
 * task cleans thread-scoped services and then dispatches, logging any exception instead of letting
 * it escape. The superclass is built with the kernel's DbManager.
 */
package com.dorsatec.kernel.messaging.handlers;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.dispatchers.Dispatcher;
import com.dorsatec.kernel.service.ThreadScopedServiceProvider;
import com.dorsatec.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Property("message.async.thread.pool")
public class AsyncHandler extends TransactionalMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(AsyncHandler.class);
    /**
     * Static, so all instances share one pool sized from message.async.thread.pool; threads are
     * named message-1, message-2 and so on from one shared counter.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(Utils.prop(8, "message.async.thread.pool"), new ThreadFactory() {
        AtomicInteger count = new AtomicInteger();
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable,"message-"+count.incrementAndGet());
        }
    });
    private Dispatcher dispatcher;

    public AsyncHandler(Dispatcher dispatcher) {
        super(Kernel.get(DbManager.class));
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleCommittedMessage(Message msg) {
        // Returns at once; with more than one pool thread, messages may be dispatched in a
        // different order than they were handed in.
        executor.execute(new Dispatch(dispatcher,msg));
    }


    private static class Dispatch implements Runnable {
        private Dispatcher dispatcher;
        private Message msg;
        private Dispatch(Dispatcher dispatcher, Message msg) {
            this.dispatcher = dispatcher;
            this.msg = msg;
        }
        @Override
        public void run() {
            // Pool threads run many tasks in turn, so thread-scoped services are cleaned before
            // each dispatch.
            ThreadScopedServiceProvider.cleanup();
            log.trace("{} -> {}",msg,dispatcher);
            try {
                dispatcher.dispatch(msg);
            } catch (Exception e) {
                log.error("Error handling msg: "+msg,e);
            }

        }

    }

    @Override
    public String toString() {
        return "Async["+dispatcher.toString()+"]";
    }

}
