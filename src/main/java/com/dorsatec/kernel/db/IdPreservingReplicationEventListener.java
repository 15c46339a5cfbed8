package com.dorsatec.kernel.db;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.ReplicationMode;
import org.hibernate.engine.EntityKey;
import org.hibernate.event.EventSource;
import org.hibernate.event.ReplicateEvent;
import org.hibernate.event.def.DefaultReplicateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;

/**
 * Replicate listener that keeps the id of the replicated entity. Hibernate's own listener inserts
 * a new row of an entity with an identity column (MySQL, SQL Server, HSQLDB) without its id and
 * lets the database assign another one, so the copy no longer matches the source row. Here such a
 * row is inserted with the id it came with. Everything else (existing rows, sequence ids,
 * proxies, instances already in the session) is left to Hibernate's listener.
 */
public class IdPreservingReplicationEventListener extends DefaultReplicateEventListener {

    @Override
    public void onReplicate(ReplicateEvent event) throws HibernateException {
        EventSource source = event.getSession();
        Object entity = event.getObject();
        if (entity instanceof HibernateProxy || source.getPersistenceContext().isEntryFor(entity)) {
            super.onReplicate(event);
            return;
        }
        EntityPersister persister = source.getEntityPersister(event.getEntityName(), entity);
        Serializable id = persister.getIdentifier(entity, source);
        if (id == null || !persister.isIdentifierAssignedByInsert()) {
            super.onReplicate(event);
            return;
        }
        // The row is looked up as Hibernate does; with EXCEPTION the insert is always tried.
        ReplicationMode mode = event.getReplicationMode();
        if (mode != ReplicationMode.EXCEPTION && persister.getCurrentVersion(id, source) != null) {
            super.onReplicate(event);
            return;
        }
        performSaveOrReplicate(entity, new EntityKey(id, persister, source.getEntityMode()), persister, false, mode, source, true);
    }
}
