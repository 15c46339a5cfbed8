/*
 * Settings for one queue, read and written as properties. load resolves each value from a built-in
 * default, then message.<prop>, then message.<prop>.<queueId>. save writes each non-null field as
 * a system property under the queue-specific key. The fluent setters only change fields, so save
 * must follow before the properties reflect them.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class QueueConfig {
    private static final String MESSAGE = "message.";
    private final String queueId;

    public String failoverQueue;
    /**
     * Boxed so that null marks a value that save should skip.
     */
    public Integer maxSize, maxRetries, minRetryInterval, fullRatio, threads;
    public String retryIntervals;
    public Boolean retryOnStartup;

    public QueueConfig(String queueId) {
        this.queueId = queueId;
    }

    public QueueConfig maxSize(int size) {
        this.maxSize = size; return this;
    }

    public QueueConfig failoverTo(String queue) {
        this.failoverQueue = queue; return this;
    }

    public QueueConfig maxRetries(int retries) {
        this.maxRetries = retries; return this;
    }

    public QueueConfig retryIntervals(String retries) {
        this.retryIntervals = retries; return this;
    }

    public QueueConfig threads(int threads) {
        this.threads = threads; return this;
    }

    /**
     * Splits on commas without trimming, so 60,3600 gives [60, 3600] but 60, 3600 throws
     * NumberFormatException. retryIntervals must be set by load or retryIntervals first.
     */
    public List<Integer> getRetryIntervals() {
        List<Integer> list = new ArrayList<>();
        for (String interval : retryIntervals.split(","))
            list.add(Integer.valueOf(interval));
        return list;
    }

    public void set(String prop, String val) {
        System.setProperty(MESSAGE+prop+"."+queueId, val);
    }

    /**
     * For queue orders and prop retry.max with default 5, Utils.prop is asked for
     * message.retry.max with 5 as its default. That result then becomes the default when asking
     * for message.retry.max.orders.
     */
    public int get(int def, String prop) {
        int val = Utils.prop(def, MESSAGE+prop);
        return Utils.prop(val, MESSAGE+prop+"."+queueId);
    }

    public String get(String def, String prop) {
        String val = Utils.prop(def, MESSAGE+prop);
        return Utils.prop(val, MESSAGE+prop+"."+queueId);
    }

    public QueueConfig load() {
        maxSize = get(500, "max.size");
        failoverQueue = get("", "failover");
        maxRetries = get(5, "retry.max");
        retryIntervals = get("60,3600,14400,86400,86400", "retry.intervals");
        minRetryInterval = get(10000, "retry.min.interval");
        fullRatio = get(5, "queue.full.ratio");
        // True only for text equal to true, ignoring case.
        retryOnStartup = get("false","retry.onstartup").equalsIgnoreCase("true");
        threads = get(1, "threads");

        return this;
    }

    public void save() {
        if (maxSize != null) set("max.size", maxSize+"");
        if (failoverQueue != null) set("failover", failoverQueue);
        if (maxRetries != null) set("retry.max", maxRetries+"");
        if (retryIntervals != null) set("retry.intervals", retryIntervals);
        if (minRetryInterval != null) set("retry.min.interval", minRetryInterval+"");
        if (fullRatio != null) set("queue.full.ratio", fullRatio+"");
        if (retryOnStartup != null) set("retry.onstartup", retryOnStartup.toString());
        if (threads != null) set("threads", threads+"");
    }

}
