/*
 * Carries one event through the bus: its name, serializable payload, headers and id, plus a
 * dispatch time, retry bookkeeping and journal flags that other code sets. getData and the byte[]
 * constructor round-trip only the id, event, dispatch time, value and headers through
 * SerializeUtils. Description, retries, flags and journalId are not carried, and server takes the
 * reading host's name. FILTERS holds shared header predicates keyed by LOCAL and REPLICATED.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.sql.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class Message<T extends Serializable> {
    public static final String LOCAL = "LOCAL";
    public static final String REPLICATED = "REPLICATED";
    /**
     * Both filters cast the replicated header to Boolean and treat a missing header as local, so a
     * message without it passes LOCAL and fails REPLICATED.
     */
    public static Map<String, Predicate<Map<String, Object>>> FILTERS = new ConcurrentHashMap<>();

    static {
        FILTERS.put(Message.LOCAL, (headers) -> {
            Boolean replicated = (Boolean) headers.get("replicated");
            if (replicated == null) return true;
            return !replicated;
        });
        FILTERS.put(Message.REPLICATED, (headers) -> {
            Boolean replicated = (Boolean) headers.get("replicated");
            if (replicated == null) return false;
            return replicated;
        });
    }

    private String event;
    private Map<String, ?> headers;
    private T value;
    private String description;
    private long messageId;
    /**
     * Field initializers run in every constructor, so each message is stamped with
     * DateUtils.epoch() when built; the byte[] constructor then overwrites this with the stored
     * time.
     */
    private java.util.Date dispatched = new Date(DateUtils.epoch());
    private java.util.Date lastAttempt;
    private java.util.Date nextAttempt;
    /**
     * retries, lastAttempt and nextAttempt are only stored here; this class never reads them
     * itself.
     */
    private int retries;
    // In-process only, and kept out of stored copies: SerializeUtils cannot read back an Object
    // field holding a Long.
    private transient Object journalId;
    private boolean persisted;
    private boolean marked;
    private boolean queued;
    private String server = Utils.hostname();

    public Message() {

    }

    /**
     * headers must be non-null. The description is the payload's text cut by Utils.substr to 200,
     * or it stays null when value.toString() throws, for example on a null value. A description
     * header replaces it and is removed from the caller's map.
     */
    public Message(long messageId, String event, T value, Map<String, ?> headers) {
        this.messageId = messageId;
        this.event = event;
        this.headers = headers;
        this.value = value;

        try {description = Utils.substr(value.toString(), 200); } catch (Exception ignoredOnPurpose) {}
        if (headers.containsKey("description")) {
            description = Utils.substr(headers.get("description").toString(), 200);
            headers.remove("description");
        }
    }

    /**
     * Text is encoded with the platform default charset, which matches the decoding in the byte[]
     * constructor.
     */
    public byte[] getData() {
        return SerializeUtils.serialize(Utils.toMap("messageId", messageId,
                "event", event,
                "dispatched", dispatched.getTime(),
                "value", value,
                "headers", headers)).getBytes();
    }

    /**
     * The casts expect the deserializer to return Long for messageId and dispatched, and a missing
     * dispatched entry fails on unboxing.
     */
    public Message(byte[] data) {
        Map map = SerializeUtils.deserialize(Map.class, new String(data));
        messageId = (Long)map.get("messageId");
        event = (String)map.get("event");
        dispatched = new java.util.Date(((Long)map.get("dispatched")));
        headers = (Map)map.get("headers");
        value = (T)map.get("value");
    }

    public Map<String, ?> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, ?> headers) {
        this.headers = headers;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public java.util.Date getDispatched() {
        return dispatched;
    }

    public void setDispatched(java.util.Date dispatched) {
        this.dispatched = dispatched;
    }

    public java.util.Date getLastAttempt() {
        return lastAttempt;
    }

    public void setLastAttempt(java.util.Date lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public java.util.Date getNextAttempt() {
        return nextAttempt;
    }

    public void setNextAttempt(java.util.Date nextAttempt) {
        this.nextAttempt = nextAttempt;
    }

    //
    // Retries
    //
    public void incrementRetries() {
        retries++;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    //
    // Journal
    //
    public Object getJournalId() {
        return journalId;
    }

    public void setJournalId(Object journalId) {
        this.journalId = journalId;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReplicated() {
        // The header is a Boolean (as ClusterService and the filters above use it) or its text.
        return "true".equals(String.valueOf(headers.get("replicated")));
    }

    /**
     * Each newline, tab or double space becomes one space in a single pass, so id 7, event E and a
     * description of x, tab, y give 7:E - x y.
     */
    public String toShortString() {
        String val = description == null ? "" : description;
        val = val.replaceAll("\n|\t|  ", " ");
        String s = messageId + ":" + event;
        s += " - " + val;
        return s;
    }

    /**
     * Unlike toShortString, this uses the full payload text and appends the headers only when
     * there are any.
     */
    @Override
    public String toString() {
        String val = value == null ? "" : value.toString();
        String s = messageId + ":" + event;
        s += " - " + val;
        if (getHeaders() != null && !getHeaders().isEmpty())
            s += " - " + getHeaders();
        return s;
    }

    public boolean isQueued() {
        return queued;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

}
