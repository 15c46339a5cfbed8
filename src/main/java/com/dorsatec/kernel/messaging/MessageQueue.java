/*
 * Base for named queue statistics. A caller takes a token from start and passes it to stop, which
 * records the elapsed milliseconds in the timer and bumps the per-queue and global processed
 * counts; fail bumps the per-queue and global failure counts. Subclasses supply the cluster and
 * queued counts and may override reprocess and clear, which do nothing here. Equality by class and
 * name lets the bus keep one entry per queue.
 */
package com.dorsatec.kernel.messaging;

import com.codahale.metrics.Timer;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.apm.Counter;
import com.dorsatec.utils.apm.RollingCounter;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public abstract class MessageQueue implements Serializable {
    private static final long serialVersionUID = -6631509631429048621L;
    /**
     * Timer snapshots are in nanoseconds, and dividing by NANOS_PER_MILLI gives milliseconds. A
     * mean of 2,500,000 ns reports 2.
     */
    private static int NANOS_PER_MILLI = 1000000;

    private long rate;
    private long maxRate;
    private long avg;
    private int queued;
    private int processed;
    private int failed;
    private String name;
    private long persisted;
    private long dead;

    @Exclude protected Timer timer = new Timer();
    @Exclude protected Counter count = RollingCounter.inMinutes(60);
    @Exclude protected Counter fails = RollingCounter.inMinutes(480);

    /**
     * Static, so these counters are shared by all queues.
     */
    public static Counter _failed = Monitoring.getCounter("messages.failed", 120);
    public static Counter _processed = Monitoring.getCounter("messages", 30);

    public MessageQueue(String name) {
        this.name = name;
    }

    public Object start() {
        return DateUtils.epoch();
    }
    /**
     * o must be the Long that start returned.
     */
    public void stop(Object o) {
        long duration = DateUtils.epoch() - (Long)o;
        timer.update(duration, TimeUnit.MILLISECONDS);
        count.increment();

        _processed.increment();
    }
    public void fail() {
        _failed.increment();
        fails.increment();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract long getClusterPersisted();
    public abstract long getClusterDead();
    public abstract long getQueued();
    public long getAvg() {
        return Double.valueOf(timer.getSnapshot().getMean() / NANOS_PER_MILLI).longValue();
    }
    public long getRate() {
        return count.getRatePerMinute().longValue();
    }
    /**
     * Returns the 95th-percentile duration in milliseconds, not a rate.
     */
    public long getMaxRate(){
        return Double.valueOf(timer.getSnapshot().get95thPercentile() / NANOS_PER_MILLI).longValue();
    }
    public int getFailed() {
        return fails.getCurrent();
    }
    public int getProcessed() {
        return count.getCurrent();
    }
    public void reprocess() {}
    public void clear() {}

    public Long getPersisted() {
        return persisted;
    }

    public void setPersisted(long persisted) {
        this.persisted = persisted;
    }


    /**
     * flush in MessageBusImpl reads this, and subclasses can override it to report a live count
     * instead of the stored one.
     */
    public long getPersistedRealTime() {
        return getPersisted();
    }

    public Long getDead() {
        return dead;
    }

    public void setDead(long dead) {
        this.dead = dead;
    }

    /**
     * Requires the same class and name, so two anonymous subclasses with the same name are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageQueue that = (MessageQueue) o;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Optional parts appear only when positive, for example duration=3 processed=10.
        String s = "duration=" + getAvg();
        if (getProcessed() > 0) s += " processed=" + getProcessed();
        if (getPersisted() > 0) s += " persisted=" + getPersisted();
        if (getDead() > 0) s += " dead=" + getDead();
        return s;
    }
}
