/*
 * Contract of the event bus. Senders publish a serializable payload under an event name with
 * optional headers, and listeners or handlers subscribe by name: synchronously, asynchronously or
 * through a named persistent queue whose statistics can be read back.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.service.ServiceInterface;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@ServiceInterface
public interface MessageBus {
    List<String> getReplicatedEvents();

    void send(String event, Serializable message, Map headers);

    void send(String event, Serializable message);

    void addListener(String event, MessageListener listener);

    void addHandler(String event, MessageHandler handler);

    void flush();

    void addSyncListener(String event, MessageListener listener);

    MessageHandler addPersistentListener(String event, String queueId, MessageListener listener);

    void removeHandler(String event, MessageHandler handler);

    List<MessageQueue> getQueues();

    MessageQueue getQueue(String name);

    long getNextMessageId();
}
