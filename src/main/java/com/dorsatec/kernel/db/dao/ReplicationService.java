package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Replicate;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.messaging.Unwrap;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.monitoring.MessageQueueHealthCheck;
import com.dorsatec.kernel.serialize.Entity;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.SecuredService;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.Blackhole;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.db.SQL;
import com.dorsatec.utils.db.Sequence;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpResponse;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Hibernate;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service listen on update/insert/delete messages and replicates these changes to an upstream
 * environment. It can be used as both producing and consuming changes, so it's easy to create environments
 * that have a two way sync. It depends on the 'offset' and 'increment' to make sure that keys inserted
 * in two environments can never overlap.
 * 
 */
@AutoStart(role="db")
@Service @Path("db_replication")
@SecuredService
public class ReplicationService extends EmptyInterceptor implements MessageListener<String> {
    private static final Logger log = LoggerFactory.getLogger(ReplicationService.class);

    private MessageBus bus;
    
    @Property("replication.upstream")
    private String upstream;
    @Property("replication.increment")
    private int increment = 1;
    @Property("replication.offset")
    private int offset = 1;

    @In
    private DataSource ds;

    private boolean enabled;

    private Set<String> skip = Collections.synchronizedSet(new HashSet<String>());

    /*
     * This ThreadLocal is the context that maintains a list of all actions done by the current thread.
     * - each entity that is saved, updated or deleted through Hibernate is added to this context
     * - each SQL/HQL expression that is executed on the DB is added to this context
     * - messages and evicts (cache removal) are also added to this context, so it's possible to execute
     *   custom messages when a transaction commits successfully
     * After commit(...) is called, the context is sent to the 'replicate.queue' and wiped
     */
    private ThreadLocal<List<ReplicationEvent>> contexts = new ThreadLocal<List<ReplicationEvent>>();

    /*
     * Hibernate event listener - when a new entity is saved
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
        Type[] types)
    {
        create(entity);
        return true;
    }

    /*
     * Hibernate event listener - when a dirty entity is flushed for update
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
                                Object[] previousState, String[] propertyNames, Type[] types)
    {
        save(entity);
        return true;
    }

    /*
     * Hibernate event listener - when an existing entity is deleted
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames,
                         Type[] types)
    {
        if (!enabled) return;
        init();
        if (skip.contains(Hibernate.getClass(entity).getName())) return;
        DAO dao = Kernel.get(DbManager.class).getDao(Hibernate.getClass(entity));
        contexts.get().add(ReplicationEvent.delete(dao.getStub(id)));
    }

    /*
     * Local event listener - when an entity must be added to the current context
     */
    private void save(Object entity) {
        saveOrUpdate(entity, ReplicationEvent.ReplicationType.UPDATE);
    }

    /*
     * Local event listener - when an entity must be added to the current context
     */
    private void create(Object entity) {
        saveOrUpdate(entity, ReplicationEvent.ReplicationType.CREATE);
    }

    private void saveOrUpdate(Object entity, ReplicationEvent.ReplicationType replicationType) {
        if (!enabled) return;
        init();
        if (skip.contains(Hibernate.getClass(entity).getName())) return;
        Hibernate.initialize(entity);
        contexts.get().add(new ReplicationEvent(replicationType, entity));
    }

    /*
     * Local init method - each thread that does an 'interesting' event has to be initialized
     */
    public void init() {
        if (!enabled) return;
        if (contexts.get() == null) {
            contexts.set(new LinkedList<ReplicationEvent>());
        }
        if (bus == null) {
            // resend the events still waiting on the queue after a restart
            System.setProperty("message.retry.onstartup.replicate.queue", "true");
            this.bus = Kernel.get(MessageBus.class);
            this.bus.addPersistentListener("replicate.queue", "replicate.queue", this);
            HealthService health = Kernel.safeGet(HealthService.class);
            if (health != null) {
                health.addHealthCheck(new MessageQueueHealthCheck("Replication", "replicate.queue",
                    Utils.prop(5, "msg.bad.threshold"), Utils.prop(1, "msg.degraded.threshold")));
            }
        }
    }

    /*
     * Local event listener - when an HQL is to be executed on all systems.
     */
    @Observer(value="Db.hql", async=false)
    public void hql(HQL hql) {
        if (!enabled) return;
        init();
        contexts.get().add(ReplicationEvent.hql(hql));
    }

    /*
     * Local transaction callback - when an entity must be evicted from all caches
     */
    @Observer(value="Db.evict", async=false)
    public void evict(Object object) {
        if (!enabled) return;
        init();
        contexts.get().add(ReplicationEvent.evict(object));
    }

    /*
     * Local event listener - when a native SQL is to be executed on all systems.
     */
    @Observer(value="Db.sql", async=false)
    public void sql(SQL sql) {
        if (!enabled) return;
        init();
        contexts.get().add(ReplicationEvent.sql(sql));
    }

    /*
     * Local transaction callback - when the transaction is rolled back
     */
    @Observer(value="Tx.rollback", async=false)
    public void rollback() {
        contexts.set(null);
    }

    /*
     * This is a local API message that is broadcasted to the upstream system, where it is sent
     * on the local message bus once the transaction has been replicated
     */
    public void message(String msg, Object value) {
        if (Utils.isEmpty(upstream)) return;
        init();
        contexts.get().add(ReplicationEvent.msg(Utils.<String, Object>toMap(
            "msg", msg, 
            "value", value
        )));
    }

    /*
     * Transaction listener that assembles the local context and sends it to the 'replicate.queue'
     * for external processing
     */
    @Observer(value="Tx.commit", async=false)
    public void commit() {
        List<ReplicationEvent> list = contexts.get();
        if (enabled && list != null && !list.isEmpty()) {
            String description = Utils.substr(list.toString(), 200);
            log.debug("send: {}", description);
            String json = null;
            try {
                json = SerializeUtils.serialize(list);
            } catch (Exception e) {
                log.error("Failed to serialize change list, changes will need to be manually applied "
                    + "on db level: " + list);
            }
            bus.send("replicate.queue", json, Utils.<String, Object>toMap("description", description));
            log.trace("send: {}", json);
        }
        
        contexts.set(null);
    }

    /*
     * This a local event listener for producing replication messages. A call is done to an upstream
     * system that will take care of doing the update
     */
    @Override
    @Unwrap
    public void newMessage(String json) {
        HttpResponse response = HttpRequest.put(upstream + "/db_replication", json)
            .header("API_KEY", Utils.prop("api.key")).execute();
        response.maybeThrowError().close();
    }

    /*
     * This method is called on server start - if the increment is larger than 1, it configures
     * the increment for all local sequence/identity columns so that every system is unique
     */
    @Start
    public void start() {
        this.enabled = !Utils.isEmpty(upstream);

        // offset the local keys so they never overlap with other systems
        if (increment > 1) {
            try {
                DB db = DB.get(ds);
                for (Sequence seq : db.getSequences()) {
                    if (seq.getIncrement() != increment) {
                        seq.setIncrement(increment, offset);
                    }
                }
                db.close();
            } catch (Exception e) {
                throw new FatalException("Failed to configure identity/sequence columns " +
                                         "for replication", e);
            }
        }
        if (enabled) {
            ExecutorUtils.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, 3);
        }

        // don't replicate tables with @Replicate(false)
        for (Class clz : Kernel.instance().usesAnnotation(Replicate.class)) {
            Replicate replicate = (Replicate) clz.getAnnotation(Replicate.class);
            if (!replicate.value()) {
                skip.add(clz.getName());
            }
        }
    }

    /*
     * This is the replicate consumer - an entire transaction is received and executed in its own
     * transaction. If anything fails (due to locks etc), a retry mechanism will take care of 
     * redelivering the transaction
     * @see Blackhole - used as the context so the received changes are discarded instead of
     *                  being replicated again
     */
    @PUT
    public void replicate(final InputStream in) {
        final String json = Utils.safeToString(in);
        TxTemplate.execute(new TxCallback() {
            @Override
            public void doInTx(DbManager db) {
                try {
                    List<ReplicationEvent> list = SerializeUtils.deserialize(List.class, json);
                    for (ReplicationEvent event : list) {
                        contexts.set(new Blackhole());
                        Object entity = SerializeUtils.deserialize(Entity.class, event.entity.toString()).object;
                        log.debug("Receive: {}->{}", event.type, entity);
                        DAO dao = db.getDao((Class) entity.getClass());
                        if (event.type == ReplicationEvent.ReplicationType.DELETE) {
                        	entity = db.ensureConnected((Identifiable) entity);
                            db.delete(entity);
                            if (entity instanceof Identifiable) {
                                dao.sendRemovedMsg((Identifiable) entity);
                            }
                        } else if (event.type == ReplicationEvent.ReplicationType.CREATE) {
	                            db.replicate(entity);
	                            entity = db.load(entity.getClass(), db.getId(entity));
	                        if (entity instanceof Identifiable) {
	                            dao.sendInsertedMsg((Identifiable) entity);
	                        }
                        } else if (event.type == ReplicationEvent.ReplicationType.UPDATE) {
	                            db.replicate(entity);
	                            entity = db.load(entity.getClass(), db.getId(entity));
                            if (entity instanceof Identifiable) {
                                dao.sendUpdatedMsg((Identifiable) entity);
                            }
                        } else if (event.type == ReplicationEvent.ReplicationType.HQL) {
                            HQL hql = (HQL) entity;
                            db.execute(hql.hql, hql.arguments.toArray());
                        } else if (event.type == ReplicationEvent.ReplicationType.SQL) {
                            SQL sql = (SQL) entity;
                            db.execute(sql);
                        } else if (event.type == ReplicationEvent.ReplicationType.MSG) {
                            Map<String, Object> map = (Map<String, Object>) entity;
                            String msg = (String) map.get("msg");
                            Object val = map.get("value");
                            Kernel.get(MessageBus.class).send(msg, (Serializable) val);
                        } else if (event.type == ReplicationEvent.ReplicationType.EVICT) {
                            db.evict((Identifiable) entity);
                        }

                        db.flush();
                    }
                } catch (Exception e) {
                    throw Utils.wrapIfNecessary(e);
                }
            }
        });
    }
}
