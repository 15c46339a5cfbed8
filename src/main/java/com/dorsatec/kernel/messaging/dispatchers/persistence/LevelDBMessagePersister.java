/*
 * Keeps the messages of named queues in a local LevelDB store under the working directory, so they
 * survive restarts and can be retried later. Each message uses three keys: queue_<queue>_<id>
 * holds the serialized message, meta_<queue>_<id> holds a serialized map with the dead flag and
 * queue id, and index_<id> holds the message key, which lets update and delete find a message by
 * id alone. Every write is synced, and changes that touch several keys go through one batch so
 * they land together. Reads scan the whole database through getQueue, filter by key prefix, and
 * lazily pair each message with its metadata. start must run before any other call, because it
 * opens db.
 */
package com.dorsatec.kernel.messaging.dispatchers.persistence;

import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.LevelDB;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorsatec.utils.Utils.toMap;
import static org.iq80.leveldb.impl.Iq80DBFactory.bytes;

@Singleton
@AutoStart(role = "messaging", priority = 10)
public class LevelDBMessagePersister implements MessagePersister {

    private static final Logger log = LoggerFactory.getLogger(LevelDBMessagePersister.class);
    /**
     * Name of this node; messages whose server equals it count as local, and all others count
     * toward the cluster totals.
     */
    private String server = Utils.prop(Utils.hostname(), "message.queue.hostname");
    private DB db;

    @Start
    public void start() {
        // Opens or creates the store in the persisted-messages directory of the working directory.
        String dbPath = Utils.workingDir() + File.separator + "persisted-messages";
        db = LevelDB.create(dbPath);

        // Reset any items left marked as queued by this server, as the JDBC store does at start
        WriteBatch wb = db.createWriteBatch();
        // getQueue(null) spans every queue; only the message value is rewritten, and its meta and
        // index keys stay as they are.
        for (Map.Entry<byte[], byte[]> entry : getQueue(null)) {
            Message msg = message(entry.getValue());
            if (msg.isQueued() && msg.getServer().equals(server)) {
                msg.setQueued(false);
                wb.put(entry.getKey(), SerializeUtils.serialize(msg).getBytes());
            }
        }
        db.write(wb, new WriteOptions().sync(true));
    }

    @Stop
    public void stop() throws IOException {
        db.close();
    }

    @Override
    public Message get(String queueId, long messageId) {
        return readMessage(key(queueId,messageId));
    }

    /**
     * Metadata, message and index go in one synced batch. For example, queue orders with id 42
     * writes meta_orders_42, queue_orders_42, and index_42 pointing at queue_orders_42; writing an
     * existing id overwrites all three.
     */
    private void persist(String queueId, Message msg, Map metadata) {
        WriteBatch wb = db.createWriteBatch();
        writeMetadata(wb, metaKey(queueId,msg.getMessageId()),metadata);
        writeMessage(wb,queueId,msg);
        db.write(wb, new WriteOptions().sync(true));
    }

    @Override
    public void persist(String queueId, Message msg) {
        // Same write path as persistDeadMessage; only the dead flag differs.
        persist(queueId, msg, toMap(
            "dead", false,
            "queueId", queueId));
    }

    @Override
    public void persistDeadMessage(String queueId, Message msg) {
        persist(queueId,msg,toMap(
            "dead", true,
            "queueId", queueId));
    }

    @Override
    public void update(Message newMsg) {
        // Finds the message through its index key, so no queue id is needed; the metadata is not
        // touched, so a dead message stays dead.
        byte[] msgKey = db.get(bytes("index_" + newMsg.getMessageId()));
        if (msgKey == null) return;     // deleted or cleared meanwhile
        db.put(msgKey, SerializeUtils.serialize(newMsg).getBytes(), new WriteOptions().sync(true));
    }

    @Override
    public void delete(Message msg) {
        byte[] indexKey = bytes("index_" + msg.getMessageId());
        byte[] msgKey = db.get(indexKey);
        if (msgKey == null) return;     // never stored, e.g. failed over on its first attempt
        // Derives the meta key from the message key, so queue_orders_42 becomes meta_orders_42.
        byte[] metaKey = new String(msgKey).replaceFirst("queue_","meta_").getBytes();
        // The message, its metadata and its index disappear together in one synced batch.
        WriteBatch wb = db.createWriteBatch();
        wb.delete(indexKey);
        wb.delete(msgKey);
        wb.delete(metaKey);
        db.write(wb,new WriteOptions().sync(true));
    }

    @Override
    public void moveToDLQ(String queueId, Message msg) {
        // The message stays in the same queue and is rewritten with dead set to true.
        persistDeadMessage(queueId, msg);
    }

    @Override
    public List<Message> getRetriableMessages(String queueId, int max) {
        // At most max messages, the free slots of the caller's memory queue.
        List<Message> msgs = new ArrayList<>();
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            // Iteration is lazy, so entries after the limit are never deserialized. Checked first,
            // so a limit of 0 fetches nothing.
            if (msgs.size() >= max)
                break;
            // Skips messages of other servers, messages whose next attempt is not yet past,
            // messages already queued in memory, and dead ones; a message without meta counts as
            // not dead.
            if (!m.isSameServer() || !m.message.getNextAttempt().before(DateUtils.timestamp()) || m.message.isQueued() || m.meta.get("dead").equals(true))
                continue;
            // These flags are set on the returned objects only and are not written back to the
            // store here.
            m.message.setPersisted(true);
            m.message.setMarked(true);
            msgs.add(m.message);
        }
        log.trace("retrying {} messages for {} on {} max={}", msgs.size(), queueId, server, max);
        return msgs;
    }

    @Override
    public long getNextMessageId() {
        long max = 0;
        // Scans every queue; with an empty store this returns 0, and otherwise it returns the
        // highest stored id.
        for (MessageElement m : getMessagesFromQueue(null)) {
            max = Math.max(max,m.message.getMessageId());
        }
        return max;
    }


    @Override
    public long getPersisted(String queueId) {
        long count = 0;
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            // Counts this node's messages that wait in the store, meaning they are neither queued
            // in memory nor dead.
            if (m.message.getServer().equals(server) && !m.message.isQueued() && !m.meta.get("dead").equals(true))
                count++;
        }
        return count;
    }

    @Override
    public long getDead(String queueId) {
        long count = 0;
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            if (m.message.getServer().equals(server) && m.meta.get("dead").equals(true))
                count++;
        }
        return count;
    }

    @Override
    public long getClusterPersisted(String queueId) {
        long count = 0;
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            // Same filters as getPersisted and getDead, but applied to messages whose server is
            // not this node.
            if (!m.message.getServer().equals(server) && !m.message.isQueued() && !m.meta.get("dead").equals(true))
                count++;
        }
        return count;
    }

    @Override
    public long getClusterDead(String queueId) {
        long count = 0;
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            if (!m.message.getServer().equals(server) && m.meta.get("dead").equals(true))
                count++;
        }
        return count;
    }

    @Override
    public void reprocess(String queueId) {
        WriteBatch wb = db.createWriteBatch();
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            if (!m.message.getServer().equals(server))
                continue;
            // Only this node's messages are revived. A next attempt at the epoch is always in the
            // past, so the next getRetriableMessages call picks them up; retries restart at 0, and
            // dead goes back to false in the same batch.
            m.message.setNextAttempt(new Date(DateUtils.epoch()));
            m.message.setRetries(0);
            writeMessage(wb,queueId,m.message);
            m.meta.put("dead",false);
            writeMetadata(wb,metaKey(queueId,m.message.getMessageId()), m.meta);
        }
        db.write(wb,new WriteOptions().sync(true));
    }

    @Override
    public void clear(String queueId) {
        WriteBatch wb = db.createWriteBatch();
        // Deletes the message, meta and index keys of every message in the queue, whichever server
        // owns it.
        for (MessageElement m : getMessagesFromQueue(queueId)) {
            wb.delete(key(queueId, m.message.getMessageId()));
            wb.delete(metaKey(queueId, m.message.getMessageId()));
            wb.delete(bytes("index_" + m.message.getMessageId()));
        }
        db.write(wb,new WriteOptions().sync(true));
    }

    @Override
    public void clearAllMessages() {
        WriteBatch wb = db.createWriteBatch();
        // Collects every key in the database, whether message, meta or index, and deletes them all
        // in one synced batch.
        DBIterator iter = db.iterator();
        try {
            while (iter.hasNext()) {
                Map.Entry<byte[], byte[]> entry = iter.next();
                wb.delete(entry.getKey());
            }
            db.write(wb,new WriteOptions().sync(true));
        } finally {
            try {
                // The iterator is closed even when the write fails; a failure to close is logged
                // and rethrown unchecked.
                iter.close();
            } catch (IOException e) {
                log.error("Error has occurred while removing all messages", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Pairs a deserialized message with its metadata map during a scan; isSameServer compares
     * against the outer server field.
     */
    private class MessageElement {
        public final Message message;
        public final Map<String,Object> meta;
        public MessageElement(Message msg, Map<String,Object> meta) {
            this.message = msg;
            this.meta = meta;
        }
        public boolean isSameServer() {
            return message.getServer().equals(server);
        }
    }

    private Iterable<MessageElement> getMessagesFromQueue(String queueId) {
        return getMessages(queueId, getQueue(queueId));
    }

    private Iterable<Map.Entry<byte[], byte[]>> getQueue(String queueId) {
        // With a null queue id any "queue_" key matches. Otherwise a key must start with "queue_"
        // followed by the queue id and "_". Each call filters a scan of the whole database.
        final boolean wantsQueueCheck = queueId != null;
        // Iterables.filter is lazy, so the scan only advances as far as the caller iterates.
        return Iterables.filter(new LevelDB.Iterable(db), new Predicate<Map.Entry<byte[], byte[]>>() {
            @Override
            public boolean apply(Map.Entry<byte[], byte[]> entry) {
                boolean isMessage = new String(entry.getKey()).startsWith("queue_");
                return (!wantsQueueCheck && isMessage) ||
                    new String(entry.getKey()).startsWith("queue_"+queueId+"_");
            }
        });
    }

    /**
     * Each element costs one extra db.get for its metadata; the queue id is needed to build that
     * meta key.
     */
    private Iterable<MessageElement> getMessages(final String queueId, Iterable<Map.Entry<byte[], byte[]>> it) {
        return Iterables.transform(it, new Function<Map.Entry<byte[], byte[]>, MessageElement>() {
            @Override
            public MessageElement apply(Map.Entry<byte[], byte[]> entry) {
                Message msg = message(entry.getValue());
                return new MessageElement(msg,readMetadata(queueId,msg.getMessageId()));
            }
        });
    }

    private static Message message(byte[] msgData) {
        return SerializeUtils.deserialize(Message.class, new String(msgData));
    }

    /**
     * Key of the message value, for example queue_orders_42; getQueue finds messages by this
     * prefix.
     */
    private byte[] key(String queueId, long msgId) {
        return bytes("queue_" + queueId +"_"+msgId);
    }

    /**
     * Key of the metadata map, for example meta_orders_42; delete derives it from the message key
     * instead of calling this.
     */
    private byte[] metaKey(String queueId, long msgId) {
        return bytes("meta_" + queueId +"_"+msgId);
    }

    private void writeMetadata(WriteBatch batch, byte[] key, Map<String,Object> meta){
        batch.put(key,SerializeUtils.serialize(meta).getBytes());
    }

    private void writeMessage(WriteBatch batch, String queueId, Message msg){
        byte[] key = key(queueId,msg.getMessageId());
        batch.put(key,SerializeUtils.serialize(msg).getBytes());
        // Maps the bare id to the message key so update and delete can work from the id alone.
        batch.put(bytes("index_"+msg.getMessageId()),key);
    }

    /**
     * A message without a meta entry (deleted since the caller's scan began) counts as not dead.
     */
    private Map<String,Object> readMetadata(String queueId, long msgId) {
        byte[] metadata = db.get(metaKey(queueId, msgId));
        if (metadata != null) {
            return SerializeUtils.deserialize(Map.class, new String(metadata));
        } else {
            return toMap("dead", false);
        }
    }

    /**
     * Returns null when the key is absent, and get passes that null on to its caller.
     */
    private Message readMessage(byte[] key) {
        byte[] msgData = db.get(key);
        if (msgData == null)
            return null;
        return SerializeUtils.deserialize(Message.class, new String(msgData));
    }

}
