/*
 * Queues replication work by hand. sql and create wrap a SQL statement or an entity in a
 * ReplicationEvent and persist it through MessagePersister as a message for the "replicate.queue"
 * event. Each message holds a serialized one-element list with the event, is due at once, and
 * takes its id from the persister.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.SQL;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class ManualReplicator {

    private Logger log = LoggerFactory.getLogger(ManualReplicator.class);

    @In
    private MessagePersister messages;

    public void sql(String sql) {
        log.info("Replicating: "+sql);
        persistReplicationMsg(ReplicationEvent.sql(new SQL(sql)));
    }

    public void create(Object entity) {
        // A null entity throws here, before anything is queued.
        log.info("Replicating: "+entity.toString());
        persistReplicationMsg(ReplicationEvent.create(entity));
    }

    private void persistReplicationMsg(ReplicationEvent event) {
        Message msg = new Message();
        msg.setEvent("replicate.queue");
        msg.setNextAttempt(DateUtils.now());
        // The last attempt is set to a fixed instant one millisecond after the epoch.
        msg.setLastAttempt(new Date(1));
        msg.setDescription("manual replication");
        msg.setMessageId( messages.getNextMessageId());
        // The payload is a serialized list that contains only this event.
        msg.setValue(SerializeUtils.serialize(Utils.toList(event)));
        messages.persist("replicate.queue", msg);
    }
}
