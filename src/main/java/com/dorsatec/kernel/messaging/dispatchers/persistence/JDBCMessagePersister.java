/*
 * Keeps messages of persistent queues in a message_store table so they can be retried after
 * failures or restarts, or kept as dead. start creates the table when absent and clears queued
 * flags this server left behind; persist and persistDeadMessage insert rows, update records each
 * attempt, and getRetriableMessages reads due rows back through map. Each row carries a server
 * name, and retries, local counts and reprocessing use this node's name, derived from the host
 * name or the message.queue.hostname property, while the cluster counts look only at other
 * servers. Values are stored as string bytes or serialized text together with their class name,
 * which map uses to rebuild them.
 */
package com.dorsatec.kernel.messaging.dispatchers.persistence;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.db.TableBuilder;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = {"messaging", "db"}, priority=9)
public class JDBCMessagePersister implements MessagePersister
{
  // queued and dead are fixed at 0. The twelve placeholders follow the argument order in persist.
  public static final String INSERT = "INSERT INTO message_store " +
  		"(server,event,queueId,messageId,description, dispatched, lastAttempt, nextAttempt, retries,clazz,data,headers,queued,dead) " +
  		"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,0,0)";
  // Rows start with dead=1 and queued=0.
  public static final String INSERT_DEAD = "INSERT INTO message_store " +
	    "(server,event,queueId,messageId,description, dispatched, clazz,data,headers,dead,queued) " +
	    "VALUES (?,?,?,?,?,?,?,?,?,1,0)";   
  // DELETE and UPDATE match on messageId alone, across every queue.
  public static final String DELETE = "DELETE FROM message_store WHERE messageId = ?";
  public static final String UPDATE = "UPDATE message_store SET lastAttempt = ?, nextAttempt = ?, retries = ?, queued = ? WHERE messageId = ?";
  // Only a WHERE fragment: rows of this server and queue whose nextAttempt has passed and that are
  // neither queued nor dead. Its placeholders are bound as server, queueId, current timestamp.
  public static final String RETRY = "server = ? AND queueId = ?  AND nextAttempt < ? AND queued != 1  AND dead != 1";
  public static final String MAX_MESSAGE_ID = "SELECT MAX(messageId) as msgId FROM message_store";
  public static final String SELECT = "SELECT * FROM message_store WHERE queueId = ? AND messageId = ?";
  public static final String SET_QUEUED = "UPDATE message_store SET queued = 1 WHERE queueId = ? AND messageId = ?";
  public static final String SET_DEAD = "UPDATE message_store SET dead = 1 WHERE queueId = ? AND messageId = ?";
  // Scoped to this server so starting one node leaves other nodes' queued rows alone.
  public static final String RESET_QUEUED = "UPDATE message_store SET queued = 0 WHERE queued = 1 and server = ?";
  
  //CLUSTER_DEAD and CLUSTER_ALIVE - Return counts for the rest of the cluster for the specified queue
  public static final String CLUSTER_DEAD_MESSAGES_QUEUE = "SELECT COUNT(*) FROM message_store WHERE dead = 1 and queueId = ? and server != ?";
  public static final String CLUSTER_ALIVE_MESSAGES_QUEUE = "SELECT COUNT(*) FROM message_store WHERE dead = 0 and queueId = ? and server != ?";  
  
  public static final String DEAD_MESSAGES_QUEUE = "SELECT COUNT(*) FROM message_store WHERE dead = 1 and queueId = ? and server = ?";
  // Unlike the cluster count, the local alive count also leaves out rows currently marked queued.
  public static final String ALIVE_MESSAGES_QUEUE = "SELECT COUNT(*) FROM message_store WHERE dead = 0 and queued != 1 and queueId = ? and server = ?";
  // Reprocessed rows come back alive with zero retries and the given nextAttempt; queued is left
  // as it was, so queued rows stay outside RETRY.
  public static final String REPROCESS = "UPDATE message_store SET nextAttempt = ?, retries = 0, dead = 0  WHERE queueId = ? and server = ?";
  // CLEAR removes the queue's rows for every server, not just this one.
  public static final String CLEAR = "DELETE FROM message_store WHERE queueId = ?";
  public static final String CLEAR_ALL = "DELETE FROM message_store";
  private static final Logger log = LoggerFactory.getLogger(JDBCMessagePersister.class);
  
  @In
  private DataSource ds;
  private String server = Utils.prop(Utils.hostname(), "message.queue.hostname");
  
  @Start
  public void start()
  {
    Connection con = null;
    try
    {
      // The connection is closed in finally even when creation fails, and the SQLException is
      // rethrown unchecked so start fails.
      con = ds.getConnection();
      DB database = DB.get(con);
      if (!database.tableExists("message_store"))
      {
        // The (queueId, nextAttempt) index matches the RETRY filter; messageId has an index but no
        // uniqueness constraint.
        TableBuilder builder = database.createTable("message_store")
                .bigint("messageId").required().add()
                .varchar("server", 50).add()
                .varchar("event", 200).required().add()
                .varchar("queueId", 200).required().add()
                .varchar("description", 200).add()
                .timestamp("dispatched").add()
                .timestamp("lastAttempt").add()
                .timestamp("nextAttempt").add()
                .smallint("retries").add()
                .tinyint("dead").add()
                .varchar("clazz", 200).add()
                .blob("data").add()
                .blob("headers").add()
                .tinyint("queued").add()
                .index("idx_msg_store_messageId", "messageId")
                .index("idx_msg_store_nextAttempt", "queueId", "nextAttempt");
        
        builder.create();
      }
      
      //Reset any items left marked as queued by this server
      SQLUtils.executeStatement(con, RESET_QUEUED, server);
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      SQLUtils.closeQuietly(con);
    }
  }
  
  public void persist(String queueId, Message msg)
  {
    String clz;
    byte[] data;
    Serializable value = msg.getValue();
    // Hibernate.getClass resolves a proxy to its real class, so the stored name is a class map can
    // load with Reflection.forName.
    clz = Hibernate.getClass(value).getName();
    // Text goes in as the bytes of toString; map turns bytes back into a String only when clazz
    // names String, otherwise it deserializes them as the named class.
    if (value instanceof CharSequence)
    {
      data = value.toString().getBytes();
    }
    else
    {
      data = SerializeUtils.serialize(value).getBytes();
    }
    
    // Arguments follow INSERT's twelve placeholders in column order.
    execute(INSERT,
        msg.getServer(),
        msg.getEvent(),
        queueId,
        msg.getMessageId(),
        msg.getDescription(),
        convert(msg.getDispatched()),
        convert(msg.getLastAttempt()),
        convert(msg.getNextAttempt()),
        msg.getRetries(),
        clz,
        data,
        SerializeUtils.serialize(msg.getHeaders()).getBytes()
    );
  } 
  
  // Null dates become null timestamps, so unset attempt times are stored as NULL.
  private java.sql.Timestamp convert(java.util.Date date)
  {
    if (date == null)
    {
      return null;
    }
    else
    {
      return new java.sql.Timestamp(date.getTime());
    }
  }
  
  public void persistDeadMessage(String queueId, Message msg)
  {
    // No attempt columns are written, and clazz comes from getValue().getClass() rather than
    // Hibernate.getClass.
    execute(INSERT_DEAD,
        msg.getServer(),
        msg.getEvent(),
        queueId,
        msg.getMessageId(),
        msg.getDescription(),
        convert(msg.getDispatched()),
        msg.getValue().getClass().getName(),
        // stored as persist stores it, so map can read it back
        msg.getValue() instanceof CharSequence ? msg.getValue().toString().getBytes() : SerializeUtils.serialize(msg.getValue()).getBytes(),
        SerializeUtils.serialize(msg.getHeaders()).getBytes()
    );
  }
  
  public void update(Message msg)
  {
    // Argument order matches UPDATE; queued written as 1 keeps the row out of RETRY until it is
    // set back to 0.
    execute(UPDATE,
        convert(msg.getLastAttempt()),
        convert(msg.getNextAttempt()),
        msg.getRetries(),
        msg.isQueued() ? 1 : 0,        
        msg.getMessageId()
    );    
  }

  public Message get(String queueId, long messageId)
  {
    Connection con = null;
    try
    {
      con = ds.getConnection();
      // map reads lower-case keys such as messageid and nextattempt, so it relies on the
      // normalizeColumnNames option to supply them.
      List<Map> list = SQLUtils.query(con, SELECT, queueId, messageId, "normalizeColumnNames");
      if (list.isEmpty())
      {
        // An unknown queue and messageId pair gives null rather than an exception.
        return null;
      }
      
      return map(list.get(0));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      SQLUtils.closeQuietly(con);
    }
  }
  
  // Builds a Message with persisted and marked set, restoring headers from their serialized text
  // and the value by the stored class name.
  private Message map(Map row)
  {
    Message msg = new Message();
    msg.setPersisted(true);
    msg.setMarked(true);
    msg.setEvent((String)row.get("event"));
    msg.setMessageId(((Number)row.get("messageid")).longValue());
    msg.setDescription((String)row.get("description"));
    msg.setDispatched((java.util.Date)row.get("dispatched"));
    msg.setLastAttempt((java.util.Date)row.get("lastattempt"));
    msg.setNextAttempt((java.util.Date)row.get("nextattempt"));
    msg.setRetries(((Number)row.get("retries")).intValue());
    msg.setHeaders(SerializeUtils.deserialize(Map.class, new String((byte[])row.get("headers"))));
    String clz = (String) row.get("clazz");
    Object dataObject = row.get("data");
  
    // data must arrive as a byte array; any other type the driver returns ends in
    // IllegalStateException.
    if (dataObject instanceof byte[])
    {
      byte[] data = (byte[])dataObject;
      if (clz.equals(String.class.getName()))
      {
        msg.setValue(new String(data));
      }
      else
      {
        msg.setValue((Serializable)SerializeUtils.deserialize(Reflection.forName(clz), new String(data)));
      }
    }
    else
    {
      throw new IllegalStateException("Unknown data object type: " + dataObject.getClass().getName());
    }
    return msg;
  }

  public void delete(Message msg)
  {
    execute(DELETE, msg.getMessageId());    
  }
  
  public void moveToDLQ(String queueId, Message msg)
  {
    execute(SET_DEAD, queueId, msg.getMessageId());    
  }

  public List<Message> getRetriableMessages(String queueId, int count)
  {
    Connection con = null;
    try
    {
      con = ds.getConnection();
      // MS SQL gets TOP after SELECT, other databases LIMIT at the end; with count 10 the query
      // ends "ORDER BY messageId DESC" after "SELECT TOP 10 * FROM" on MS SQL, and ends "ORDER BY
      // messageId DESC LIMIT 10" elsewhere.
      String raw = SQLUtils.isMsSql(con)
          ? "SELECT TOP " + count + " * FROM" : "SELECT * FROM"; 
      // The highest messageIds come first, so when more rows are due than count, the newest are
      // returned.
      List<Map> list = SQLUtils.query(con, raw + " message_store WHERE " + RETRY + " ORDER BY messageId DESC" + (SQLUtils.isMsSql(con) ? "" : " LIMIT " + count), server, queueId, DateUtils.timestamp(), "normalizeColumnNames");

      List<Message> msgs = new ArrayList<Message>();
      for (Map row : list)
      {
        Message msg = map(row);
        msg.setPersisted(true);
        msg.setMarked(true);
        msgs.add(msg);
      }
      
      if (msgs.size() > 0)
      {
        log.trace("retrying {} messages for {} on {} max={}", msgs.size(), queueId, server, count);
      }
      
      return msgs;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      SQLUtils.closeQuietly(con);
    }
  }
  
  private void execute(String sql, Object... params)
  {
    SQLUtils.executeStatement(ds, sql, params);
  }

  public long getNextMessageId()
  {
    Connection con = null;
    try
    {
      con = ds.getConnection();
      Number current = SQLUtils.firstResult(Number.class, con, MAX_MESSAGE_ID);
      
      
      // An empty table gives a null MAX and so 1; a highest stored id of 41 gives 42.
      return current == null ? 1 : current.longValue() + 1;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      SQLUtils.closeQuietly(con);
    }
  }
  
  public long getPersisted(String queueId)
  {
    // Counts this server's rows that are not dead and not queued.
    return SQLUtils.firstResult(Number.class, ds, ALIVE_MESSAGES_QUEUE, queueId, server).longValue();
  }
  
  public long getDead(String queueId)
  {
    return SQLUtils.firstResult(Number.class, ds, DEAD_MESSAGES_QUEUE, queueId, server).longValue();
  }
  
  public long getClusterPersisted(String queueId)
  {
    // Cluster counts cover every other server, including their rows marked queued.
    return SQLUtils.firstResult(Number.class, ds, CLUSTER_ALIVE_MESSAGES_QUEUE, queueId, server).longValue();
  }
  
  public long getClusterDead(String queueId)
  {
    return SQLUtils.firstResult(Number.class, ds, CLUSTER_DEAD_MESSAGES_QUEUE, queueId, server).longValue();
  }
  
  public void reprocess(String queueId)
  {
    execute(REPROCESS, new java.sql.Date(DateUtils.epoch()), queueId, server);
  }

  public void clear(String queueId)
  {
    execute(CLEAR, queueId);
  }

  public void clearAllMessages()
  {
    execute(CLEAR_ALL);
  }
}
