/*
 * Exposes a PersistentHandler's state as a MessageQueue for monitoring and control. The queued
 * count comes live from the handler's in-memory queue, cluster and real-time persisted counts come
 * from the persister, and reprocess, clear and retry call back into the handler.
 */
package com.dorsatec.kernel.messaging.handlers;

import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.messaging.MessageQueue;

public class PersistentMessageQueue extends MessageQueue {

    @Exclude private final String queueId;
    @Exclude private PersistentHandler handler;

    public PersistentMessageQueue(PersistentHandler handler) {
        super(handler.getQueueId());
        this.handler = handler;
        this.queueId = handler.getQueueId();
    }

    @Override
    public long getQueued() {
        // Read directly from the handler's queue, so the count changes as consumers take messages;
        // it needs start to have created the queue.
        return handler.queue.size();
    }

    @Override
    public long getClusterDead(){
        return handler.persister.getClusterDead(queueId);
    }

    @Override
    public long getClusterPersisted(){
        return handler.persister.getClusterPersisted(queueId);
    }

    @Override
    public long getPersistedRealTime(){
        return handler.persister.getPersisted(queueId);
    }

    @Override public void reprocess() {
        handler.reprocess();
    }

    @Override public void clear() {
        handler.clearDead();
    }

    /**
     * Always shows the average duration and adds each counter only when it is above zero; the
     * cluster part appears only if either cluster count is positive. An average of 12 with 3
     * queued and nothing else gives "duration=12 queued=3".
     */
    @Override
    public String toString(){
        String s = "duration=" + getAvg();
        if(getRate() > 0) {
            s += " rate=" + getRate();
        }
        if(getQueued() > 0) {
            s += " queued=" + getQueued();
        }
        if(getProcessed() > 0) {
            s += " processed=" + getProcessed();
        }
        if(getPersisted() > 0) {
            s += " persisted=" + getPersisted();
        }
        if(getDead() > 0) {
            s += " dead=" + getDead();
        }
        if(getClusterDead() > 0 || getClusterPersisted() > 0){
            s += " cluster(";
            if(getClusterDead() > 0)
                s += " dead=" + getClusterDead() ;
            if(getClusterPersisted() > 0)
                s +=" persisted=" + getClusterPersisted();
            s += ")";
        }
        return s;
    }

    public void retry() {
        handler.retryMessages();
    }
}
