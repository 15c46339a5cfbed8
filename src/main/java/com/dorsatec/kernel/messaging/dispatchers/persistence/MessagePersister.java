/*
 * Storage contract for queued messages, keyed by queue id: it covers writing, updating, deleting,
 * flagging as dead, fetching retriable messages, reading by id, reprocessing, clearing, and
 * counting stored and dead messages for this server and for the rest of the cluster.
 */
package com.dorsatec.kernel.messaging.dispatchers.persistence;

import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.service.ServiceInterface;

import java.util.List;

@ServiceInterface
public interface MessagePersister {

    public void persist(String queueId, Message msg);
    public void persistDeadMessage(String queueId, Message msg);
    public void update(Message msg);
    public void delete(Message msg);
    public void moveToDLQ(String queueId, Message msg);
    public List<Message> getRetriableMessages(String queueId, int max);
    public long getNextMessageId();
    public Message get(String queueId, long messageId);

    public long getPersisted(String queueId);
    public long getDead(String queueId);
    public void reprocess(String queueId);
    public void clear(String queueId);
    public void clearAllMessages();

    /**
     * In the LevelDB implementation, these count messages whose server is not this node.
     */
    public long getClusterPersisted(String queueId);
    public long getClusterDead(String queueId);



}
