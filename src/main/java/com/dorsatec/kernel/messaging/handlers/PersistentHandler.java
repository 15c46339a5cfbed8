/*
 * Queues messages in memory for consumer threads that pass them to a dispatcher, and falls back to
 * database storage through the persister for overflow, failed attempts and shutdown.
 * handleCommittedMessage journals each message and offers it to the bounded queue. Consumers take
 * it, dispatch it, and on failure reschedule it through retry, which stores it with a next attempt
 * time. The scheduled retryMessages loads due rows back into the queue, until the retry limit
 * sends a message to the dead-letter store or a failover queue. start must run before messages
 * arrive, as it creates the queue and consumers, and the journal entry is marked once a message is
 * dispatched or stored.
 */
package com.dorsatec.kernel.messaging.handlers;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TimeDuration;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.JournalManager;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageQueue;
import com.dorsatec.kernel.messaging.QueueConfig;
import com.dorsatec.kernel.messaging.dispatchers.Dispatcher;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExceptionHandler;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.journal.Journal;
import com.dorsatec.utils.journal.JournalStub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports retrying messages.
 */
public class PersistentHandler extends TransactionalMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(PersistentHandler.class);

    /**
     * Loaded for this queue id in the constructor; it supplies queue size, thread count, retry
     * limits and intervals, the fullness ratio and the failover target.
     */
    private final QueueConfig config;
    private int delay;
    /**
     * Retry delays in seconds, indexed by attempt number; start replaces them with the configured
     * list.
     */
    private List<Integer> intervals = new ArrayList<>();

    private String queueId;
    /**
     * A stub until start asks the journal manager, which may return null, so each later journal
     * use checks for null.
     */
    private Journal journal = new JournalStub();
    /**
     * Package-visible so PersistentMessageQueue can report its live size; its capacity is
     * config.maxSize.
     */
    BlockingQueue<Message> queue;
    /**
     * Set by stop; each consumer checks it before taking the next message.
     */
    private AtomicBoolean stopped = new AtomicBoolean();
    private Dispatcher dispatcher;
    MessageQueue info;
    /**
     * Taken with tryLock, so overlapping scheduled, startup and manual retry passes skip instead
     * of loading the same rows twice.
     */
    private Lock retryLock = new ReentrantLock();

    @In MessagePersister persister;


    public PersistentHandler(String queueId, Dispatcher dispatcher) {
        super(Kernel.get(DbManager.class));
        this.queueId = queueId;
        this.dispatcher = dispatcher;
        info = new PersistentMessageQueue(this);
        config = new QueueConfig(queueId).load();
    }


    public void setFailoverQueue(String failoverQueue) {
        config.failoverQueue = Utils.def(failoverQueue, config.failoverQueue);
    }

    public MessageQueue getInfo() {
        return info;
    }

    @Start
    public void start() {
        log.debug("Initializing: {}", queueId);
        queue = new LinkedBlockingQueue<>(config.maxSize);

        journal = Kernel.get(JournalManager.class).getJournal(queueId);

        if (journal != null) {
            // Each entry the journal hands back is rebuilt, stored in the database and marked, so
            // later it is retried through retryMessages rather than recovered from the journal
            // again.
            journal.recover((id, data) -> {     // reload on startup
                Message msg = new Message(data);
                msg.setJournalId(id);
                log.warn("Recovering: {}", msg.toShortString());
                msg.setRetries(1);
                msg.setLastAttempt(msg.getDispatched());     // with retries 1, retryMessages holds it back from here
                msg.setNextAttempt(DateUtils.now());
                persist(msg);
                mark(msg);        // recovered to db - no need for recovery again
            });
        }

        // With one thread the consumer runs through ExecutorUtils; otherwise a fixed pool of
        // config.threads threads each runs its own consumer loop on the shared queue.
        if(config.threads == 1){
            ExecutorUtils.execute(new QueueConsumer());
        }else {
            Executor pool = Executors.newFixedThreadPool(config.threads);
            for (int i = 0; i < config.threads; i++) {
                pool.execute(new QueueConsumer());
            }
        }

        intervals = config.getRetryIntervals();
        if(config.retryOnStartup) {
            retryMessages();
        }
    }

    @Stop
    public void stop() {
        // The loop drains what is still in memory into the database and marks each journal entry;
        // a failure on one message is logged and the loop goes on to the next.
        stopped.set(true);
        log.debug("[{}] Persisting unread messages", queueId);
		while(true) {
			try {
                Message msg = queue.poll();
                if(msg == null) {
                    return;
                }
				persist(msg);
				mark(msg);
			} catch (Exception e) {
				log.error("Error while persisting message: ", e);
			}
		}
    }

    /**
     * Called after a failed attempt, with the attempt already counted by the consumer. Past
     * config.maxRetries the message leaves this queue: with no failover queue it goes to the
     * dead-letter store, otherwise it is resent with a failoverFrom header and its row is deleted.
     * With maxRetries 3, the fourth failure has retries 4 and is moved. Below the limit it is
     * stored unqueued, to run again interval seconds from now.
     */
    private void retry(Message msg) {
        if (msg.getRetries() > config.maxRetries) {
            log.error("message retried {} times it will be moved to DLQ: {}", msg.getRetries(), msg.toShortString());
            log.debug("message retried {} times it will be moved to DLQ: {}", msg.getRetries(), msg);
            if (Is.empty(config.failoverQueue)) {
                // Stored unqueued first, so a message not yet stored has a row to mark and
                // reprocess picks it up again.
                msg.setQueued(false);
                persist(msg);
                persister.moveToDLQ(queueId, msg);
                return;
            } else {
                Map headers = msg.getHeaders();
                if (headers == null)
                    headers = new HashMap();
                headers.put("failoverFrom", queueId);
                log.info("[{}} Failing over to {} for {}", queueId, config.failoverQueue, msg);
                Kernel.get(MessageBus.class).send(config.failoverQueue, msg.getValue(), headers);
                persister.delete(msg);
                return;
            }
        }
        if (msg.getRetries() == 4) {
            log.warn("message has failed 4 or more times: {}", msg.toShortString());
            log.debug("message has failed 4 or more times: {}", msg);
        }
        int interval = retryInterval(msg.getRetries());
        msg.setNextAttempt(new Date(DateUtils.epoch() + interval * 1000));
        msg.setQueued(false);
        if (log.isTraceEnabled()) {
            log.trace("{} will be retried in: {}", msg.toShortString(), new TimeDuration(interval));
        }
        persist(msg);
    }

    /**
     * Maps attempt n to intervals[n-1] and reuses the last interval once n passes the list length.
     * With intervals 10, 60, 300, retry 2 gives 60 and retry 5 gives 300.
     */
    private int retryInterval(int retry) {
        int interval;
        if (intervals.size() < retry) {
            interval = intervals.get(intervals.size() - 1);
        } else {
            interval = intervals.get(retry - 1);
        }
        return interval;
    }


    @Schedule("${message.retry.check.interval?60}")
    public void retryMessages() {
        if(!retryLock.tryLock()){
            log.debug("Not retrying {} as another retry task in progress = {}", queueId, retryLock.toString());
            return;
        }
        try {
            info.setDead(persister.getDead(queueId));
            info.setPersisted(persister.getPersisted(queueId));
            int max = config.maxSize;
            int free = max - queue.size();
            // Uses integer arithmetic: with maxSize 1000 and fullRatio 20 the floor is 200 free
            // slots, so with 850 queued (150 free) the pass is skipped.
            if (free < (max * config.fullRatio / 100)) {
                log.debug("Not retrying messages as queue is nearly full {}/{}", free, max);
                return;
            }

            List<Message> messages = persister.getRetriableMessages(queueId, free);
            for (Message msg : messages) {
                try {
                    // Age is in milliseconds since the last attempt. A message never attempted
                    // counts as age 0, but only a message with retries is held back.
                    long age = msg.getLastAttempt() == null ? 0 : DateUtils.epoch() - msg.getLastAttempt().getTime();
                    if (msg.getRetries() > 0 && age < config.minRetryInterval) {
                        log.trace("[{}] Skipping {}, will only retry in {}ms", queueId, msg, config.minRetryInterval - age);
                        continue;
                    }

                    log.trace("retrying {}", msg);
                    // Recorded in the database so the same row is not fetched again while it waits
                    // in memory; before put, as a consumer may take it and record its retry at once.
                    msg.setQueued(true);
                    persister.update(msg);     // keep track of state
                    queue.put(msg);
                } catch (InterruptedException e) {
                    // ignore aborted
                }
            }
            info.setDead(persister.getDead(queueId));
            info.setPersisted(persister.getPersisted(queueId));
        }
        finally {
            retryLock.unlock();
        }
    }

    /**
     * Hands reprocessing of this queue's stored rows to the persister, then runs a retry pass at
     * once instead of waiting for the schedule.
     */
    public void reprocess() {
        persister.reprocess(queueId);
        retryMessages();
    }

    public void clearDead() {
        persister.clear(queueId);
    }

    /**
     * Marks the journal entry once and records that on the message, so calls from the consumer,
     * retry and stop paths never mark it twice; with no journal only the flag is set.
     */
    private void mark(Message msg) {
        if (msg.isMarked()) {
            return;
        }

        if(journal == null) {
            msg.setMarked(true);
        }else if (!msg.isMarked()) {
            log.debug("Marking {}", msg);
            journal.mark(msg.getJournalId());
            msg.setMarked(true);
        }
    }

    /**
     * Updates the row of a message already stored; otherwise it inserts one, with a next attempt
     * of now if none is set. The flag is cleared if the insert throws, so a later call inserts
     * again rather than updating a missing row.
     */
    private void persist(Message msg) {
        if (msg.isPersisted()) {
            log.debug("Updating {}", msg.toShortString());
            persister.update(msg);     // keep track of state
        } else {
            if (msg.getNextAttempt() == null) {
                msg.setNextAttempt(DateUtils.now());
            }
            msg.setPersisted(true);
            try {
                log.debug("Persisting {}", msg.toShortString());
                persister.persist(queueId, msg);
            } catch (RuntimeException e) {
                msg.setPersisted(false);
                throw e;
            }
        }
    }


    @Override
    public void handleCommittedMessage(Message msg) {
        log.trace("{} -> {}()", msg.toShortString(), dispatcher);

        Object id = null;
        // Journaled before queueing, so a message lost from memory before dispatch is recovered in
        // start.
        if(journal != null) {
            id = journal.add(msg.getData());
        }
        msg.setJournalId(id);
        msg.setDispatched(now());
        queue(msg);
    }

    private java.sql.Date now() {
        return new java.sql.Date(DateUtils.epoch());
    }

    private void queue(Message msg) {
        // A full queue never blocks the caller: the message is written to the database instead.
        if (!queue.offer(msg)) {                     // queue message
            log.debug("Persisting message as queues are full: {}", msg.toShortString());
            persist(msg);  // persist as in memory queues are full
        }
    }

    public String getQueueId() {
        return queueId;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return "PersistentQueue[" + queueId + "]";
    }

    public class QueueConsumer implements Runnable, Identifiable {

        @Override
        public void run() {
            // Each pass blocks on take until a message is available, stamps and counts the
            // attempt, then dispatches it.
            while (!stopped.get()) {
                try {
                    Message msg = null;
                    try {
                        msg = queue.take();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;     // an interrupted consumer ends
                    }
                    Object start = info.start();
                    msg.setLastAttempt(now());     // attempt now
                    msg.incrementRetries();
                    try {
                        Object result = dispatcher.dispatch(msg);
                        mark(msg);      // dispatched successfully off to rules
                        // A null or Boolean.TRUE result is success and deletes any stored row; any
                        // other result counts as a failed attempt and goes to retry.
                        if (result == null || result.equals(Boolean.TRUE)) {
                            if(msg.isPersisted()) {
                                persister.delete(msg);
                            }
                            info.stop(start);
                        } else {
                            retry(msg);
                        }
                    } catch (Exception e) {
                        handleError(msg, e);
                    } catch (Throwable e) {
                        handleFatalError(msg, e);
                    }
                } catch (Throwable e) {
                    // Anything escaping the handlers is logged, so this thread keeps consuming.
                    log.error("Unknown Error", e);
                }
            }
        }

        /**
         * Reached for throwables other than Exception: the message skips all further retries and
         * goes straight to the dead store.
         */
        private void handleFatalError(Message msg, Throwable e) {
            log.error("Unrecoverable failure, message will not be retried: " + msg, e);
            mark(msg);
            msg.setNextAttempt(now());
            msg.setQueued(false);     // stored dead as unqueued, so reprocess picks it up again
            if (msg.isPersisted()) persister.delete(msg);     // its live copy, as a retried message has one
            persister.persistDeadMessage(queueId, msg);
            info.fail();
        }

        /**
         * retry stores or moves the message before the journal entry is marked, so the journal is
         * only released once the database holds the message.
         */
        private void handleError(Message msg, Exception e) {
            ExceptionHandler.handle(e, msg.toShortString(), PersistentHandler.class);
            log.debug("Message dispatch failed: " + msg, e);
            retry(msg);
            mark(msg);
            info.fail();
        }

        @Override
        public Serializable getId() {
            return "Rule-" + queueId;
        }
    }
}
