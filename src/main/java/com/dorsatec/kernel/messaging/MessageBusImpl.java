/*
 * Singleton event bus that routes each sent message to the handlers registered under its exact
 * event name. start collects replicated event names from EventDef and EventDefs annotations, which
 * later wildcard registrations match against, and adds a summary Persisted queue. Each listener is
 * wrapped in a ListenerDispatcher, then a sync, async or persistent handler, then a
 * MatchingMessageHandler, and the statistics of persistent handlers are collected in queues. send
 * runs on the caller's thread and calls the handlers one after another.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.dispatchers.ListenerDispatcher;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.kernel.messaging.handlers.AsyncHandler;
import com.dorsatec.kernel.messaging.handlers.MatchingMessageHandler;
import com.dorsatec.kernel.messaging.handlers.PersistentHandler;
import com.dorsatec.kernel.messaging.handlers.SyncHandler;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.BypassExtensions;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongMeter;
import com.dorsatec.utils.collections.LinkedMapList;
import com.dorsatec.utils.collections.MapList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@BypassExtensions
@AutoStart(priority = 0, role = "messaging")
public class MessageBusImpl implements MessageBus {
    private static final Logger log = LoggerFactory.getLogger(MessageBusImpl.class);
    private MapList<String, MessageHandler> handlers = new LinkedMapList<>();
    private Set<String> messageTypes = new HashSet<>();
    private AtomicLong messageId;
    private List<MessageQueue> queues = new CopyOnWriteArrayList<>();
    private LongMeter ALL = Monitoring.getMeter("messaging", 120);

    @Start
    public void start() {
        for (Class clazz : Kernel.instance().usesAnnotation(EventDef.class)) {
            EventDef def = (EventDef) clazz.getAnnotation(EventDef.class);
            registerEvent(def);
        }
        for (Class clazz : Kernel.instance().usesAnnotation(EventDefs.class)) {
            EventDefs defs = (EventDefs) clazz.getAnnotation(EventDefs.class);
            for (EventDef def : defs.value())
                registerEvent(def);
        }

        // This summary queue reports the static counters shared by every MessageQueue, and zero
        // for the cluster and queued counts.
        queues.add(new MessageQueue("Persisted") {
            @Override
            public long getClusterPersisted() {return 0;}
            @Override
            public long getClusterDead() {return 0;}
            @Override
            public long getQueued() {return 0;}
            @Override
            public int getProcessed() {return _processed.getCurrent();}
            @Override
            public long getRate() {return _processed.getRatePerMinute().longValue();}
            @Override
            public int getFailed() { return _failed.getCurrent();}
            @Override
            public long getAvg() {return super.getAvg();}
        });
    }

    /**
     * A null definition and events with replicate false are skipped, and repeated names collapse
     * in the set.
     */
    private void registerEvent(EventDef def) {
        if (def == null || !def.replicate()) return;
        log.trace("Registering Event Type: " + def.value());
        messageTypes.add(def.value());
    }

    /**
     * Lazily seeds the counter under the lock. Without a MessagePersister it starts from 1, so the
     * first id is 2; otherwise it starts from the persister's value, so 100 yields 101 first.
     */
    @Override
    public synchronized long getNextMessageId() {
        if (messageId == null) {
            messageId = new AtomicLong(1);
            MessagePersister persister = Kernel.safeGet(MessagePersister.class);
            if (persister != null)
                messageId.set(persister.getNextMessageId());
        }
        return messageId.incrementAndGet();
    }

    @Override
    public List<String> getReplicatedEvents() {
        // Returns a copy, so callers cannot change the registered set.
        return new ArrayList<>(messageTypes);
    }

    /**
     * Wraps the payload in a message and passes it to every handler registered for the event.
     * @param event
     * @param message
     * @param headers
     */
    @Override
    public void send(String event, Serializable message, Map headers) {
        // headers go into the Message, which takes any description entry out of that map and fails
        // on null. A handler that throws stops the remaining handlers, and an event with no
        // handlers is only counted.
        ALL.increment();
        Monitoring.getCounter("messages").increase();

        Message msg = new Message(getNextMessageId(), event, message, headers);
        log.debug("{}", msg);
        List<MessageHandler> list = handlers.get(event);
        if (list != null)
            for (MessageHandler handler : list) {
                handler.handle(msg);
            }
    }

    @Override
    public void send(String event, Serializable message) {
        // A fresh mutable map, since the Message constructor may remove an entry from it.
        send(event, message, new HashMap<>());
    }

    @Override
    public void addListener(String event, MessageListener listener) {
        ListenerDispatcher dispatcher = new ListenerDispatcher(listener);
        MessageHandler async = new AsyncHandler(dispatcher);
        // The handler is keyed by whatever MatchingMessageHandler.getEvent returns for the trimmed
        // event text.
        MatchingMessageHandler handler = new MatchingMessageHandler(event.trim(), async);
        addHandler(handler.getEvent(), handler);
    }

    @Override
    public void addSyncListener(String event, MessageListener listener) {
        ListenerDispatcher dispatcher = new ListenerDispatcher(listener);
        MessageHandler sync = new SyncHandler(dispatcher);
        MatchingMessageHandler handler = new MatchingMessageHandler(event.trim(), sync);
        addHandler(handler.getEvent(), handler);
    }

    /**
     * Registers a listener that is dispatched through a persistent queue with the given id.
     */
    @Override
    public MessageHandler addPersistentListener(String event, String queueId, MessageListener listener) {
        // Kernel.extend is applied to the persistent handler before registration, and the returned
        // wrapper is what removeHandler needs to detach this listener.
        ListenerDispatcher dispatcher = new ListenerDispatcher(listener);
        MessageHandler async = new PersistentHandler(queueId, dispatcher);
        Kernel.extend(async);
        MatchingMessageHandler handler = new MatchingMessageHandler(event.trim(), async);
        addHandler(handler.getEvent(), handler);
        return handler;
    }

    @Override
    public void addHandler(String events, MessageHandler handler) {
        // Queue statistics are recorded first, then the same handler is stored under every name
        // the text expands to.
        addInfo(handler);
        for (String type : eventTypes(events)) {
            log.trace("{} -> {}", type, handler);
            handlers.put(type, handler);
        }
    }

    /** The event names that a comma list of names and patterns stands for. */
    private List<String> eventTypes(String events) {
        List<String> types = new ArrayList<>();
        for (String event : events.split(",")) {
            if (event.contains("*")) {
                for (String type : messageTypes) {
                    if (FilenameUtils.wildcardMatch(type, event.trim(), IOCase.INSENSITIVE)) {
                        types.add(type);
                    }

                }
            } else {
                types.add(event.trim());
            }
        }
        return types;
    }

    public void addInfo(MessageHandler handler) {
        // Unwraps one MatchingMessageHandler layer, and a queue equal by class and name is added
        // only once.
        if (handler instanceof MatchingMessageHandler) {
            handler = ((MatchingMessageHandler)handler).getDelegate();
        }
        if (handler instanceof PersistentHandler) {
            MessageQueue info = ((PersistentHandler)handler).getInfo();
            if (!queues.contains(info))
                queues.add(info);
        }
    }

    @Override
    public void removeHandler(String event, MessageHandler handler) {
        // Comma lists and patterns are expanded as addHandler expands them.
        Kernel.destroy(handler);
        // The queue statistics that addInfo added stay in queues after the handler is removed.
        for (String type : eventTypes(event)) {
            handlers.remove(type, handler);
        }
    }

    /**
     * Waits briefly for queued messages and reprocesses persisted ones.
     */
    @Override
    public void flush() {
        // Best effort only. For each queue it sleeps 500 ms once if anything is queued, and if
        // persisted messages exist it starts reprocess on an executor and then sleeps 1 s, so
        // three such queues wait about 4.5 s.
        for (MessageQueue queue : getQueues()) {
            if (queue.getQueued() > 0)
                Utils.sleep(500);

            if (queue.getPersistedRealTime() > 0) {
                ExecutorUtils.execute(queue::reprocess);
                Utils.sleep(1000);
            }
        }
    }

    @Override
    public List<MessageQueue> getQueues() {
        // Returns the live list; as a CopyOnWriteArrayList it can be iterated while handlers are
        // being added.
        return queues;
    }

    @Override
    public MessageQueue getQueue(String name) {
        // Matches the exact, case-sensitive name and returns null when absent.
        for (MessageQueue queue : queues)
            if (queue.getName().equals(name))
                return queue;
        return null;
    }

    @Override
    public String toString() {
        return ALL.toString();
    }
}
