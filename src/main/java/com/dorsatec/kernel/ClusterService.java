/*
 * Joins this node to a Hazelcast cluster when cluster.enable is set, and mirrors message-bus
 * events between nodes over one shared topic. start builds the Hazelcast config from the cluster
 * properties and registers a health check. It then subscribes to the topic and adds bus listeners
 * for the replicated events and the three Entity events. Outgoing events are serialized as a map
 * and published. Incoming ones from other members are deserialized, marked replicated and resent
 * on the local bus, which keeps them from being published again. stop shuts down the Hazelcast
 * instance.
 */
package com.dorsatec.kernel;

import static com.dorsatec.kernel.Kernel.safeGet;
import static com.dorsatec.kernel.serialize.SerializeUtils.deserialize;
import static com.dorsatec.kernel.serialize.SerializeUtils.serialize;
import static com.dorsatec.utils.Utils.isEmpty;
import static com.dorsatec.utils.Utils.prop;
import static com.dorsatec.utils.Utils.toList;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.PublishEvents;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Utils;
import com.hazelcast.config.Config;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SymmetricEncryptionConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clustering support based on HazelCast.
 */
@Service
@AutoStart(priority = 0, role="cluster")
public class ClusterService implements Cluster {
	private static final Logger log = LoggerFactory.getLogger(ClusterService.class);

	@Property("cluster.enable")
	private boolean enable;

	@Property("cluster.name")
	private String name = "papertrail";

	@Property("cluster.ip")
	private String ip;

	@Property("cluster.multicast")
	private String multicast;

	@Property("cluster.password")
	private String password;

	@In
	private MessageBus bus;

	@In(nullable = true)
	private DbManager db;

	/* The local cluster member, used to ignore messages published by this node */
	private Member member;

	private ITopic topic;

	private HazelcastInstance hazelcast;

	@Start
	public void start() {
		// When disabled, none of the fields below are set, so topic stays null and stop has
		// nothing to shut down.
		if (!enable)
			return;

		bus.send("Cluster.start", "Starting cluster");

		Config config = new Config();
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.getGroupConfig().setName(name);

		NetworkConfig net = new NetworkConfig();
		// An empty cluster.ip leaves interface choice to Hazelcast; a set value restricts the
		// member to that one interface.
		if (!isEmpty(ip)) {
			net.setInterfaces(new InterfacesConfig().setEnabled(true).setInterfaces(toList(new String[] { ip })));
		}
		if (!isEmpty(multicast)) {
			net.setJoin(new JoinConfig().setMulticastConfig(new MulticastConfig().setEnabled(true).setMulticastGroup(multicast)));
		}
		// Encryption is turned on only when a password is configured; the algorithm, salt and
		// iteration count are read through prop calls keyed under cluster.encryption, each paired
		// with the literal shown.
		if (!isEmpty(password)) {
			net.setSymmetricEncryptionConfig(new SymmetricEncryptionConfig().setEnabled(true)
			 .setAlgorithm(prop("PBEWithMD5AndDES", "cluster.encryption.algorithm"))
			 .setSalt(prop("salt", "cluster.encryption.salt"))
			 .setIterationCount(prop(100, "cluster.encryption.iteration"))
			 .setPassword(password));
		}
	    config.setNetworkConfig(net);
		final HazelcastInstance instance = Hazelcast.newHazelcastInstance(config);
		hazelcast = instance;

		HealthService health = safeGet(HealthService.class);
		if (health != null) {
			// Health ladder: no cluster view is unknown, no members is bad, one member is
			// degraded, otherwise good; for members on hosts a and b the description reads "a, b".
			health.addHealthCheck(new HealthCheck() {
				public Health check() {
					String description = "";
					if (instance.getCluster() == null)
						return Health.unknown("Cluster");

					Set<Member> members = instance.getCluster().getMembers();
					if (members == null || members.isEmpty()) {
						return Health.bad("Cluster", "Cluster has no members");
					}

					// need to determine if the cluster size is invalid
					for (Member member : members) {
						if (description != "")
							description += ", ";
						description += member.getInetSocketAddress().getHostName();
					}
					if (members.size() == 1)
						return Health.degraded("Cluster", "Cluster has only a single member: " + description);
					return Health.good("Cluster", description);
				}
			});
		}

		// Kept so the topic listener can drop messages this node published itself.
		member = instance.getCluster().getLocalMember();

		// The topic must be assigned before the EventReplicationListeners are added below, since
		// they publish to it.
		topic = instance.getTopic("papertrail-messages");

		topic.addMessageListener(new MessageListener<String>() {
			public void onMessage(Message<String> message) {
				if (message.getPublishingMember().equals(member))
					return;

				String msg = message.getMessageObject();
				Map json = deserialize(Map.class, msg);
				Map headers = (Map) json.get("headers");
				String event = json.get("event").toString();
				Serializable value = (Serializable) json.get("value");

				// Marking the headers replicated makes EventReplicationListener skip this event
				// when it is resent locally, so it is not published back to the cluster.
				headers.put("replicated", true);

				if (log.isDebugEnabled())
					log.debug("Receive: {} -> {}", event, Utils.toShortString(value.toString()));

				bus.send(event, value, headers);

				// Hibernate.getClass resolves a proxy to its entity class, so the PublishEvents
				// annotation and the simple name are read from the real type.
				Class clz = Hibernate.getClass(value);
				if (value instanceof Identifiable && clz.getAnnotation(PublishEvents.class) != null) {
					// Takes the part after the first dot: Entity.insert on a Customer becomes
					// Customer.create, and Entity.update becomes Customer.update.
					String specificEvent = event.split("\\.")[1];
					specificEvent = specificEvent.equals("insert") ? "create" : specificEvent;
					specificEvent = clz.getSimpleName() + "." + specificEvent;
					bus.send(specificEvent, value, headers);
					db.getDao(clz).evict((Identifiable) value);
				}
			}
		});

		// The replicated events named by the bus and the three Entity events each get their own
		// listener that forwards to the topic.
		for (String event : bus.getReplicatedEvents()) {
			log.debug("Registering event for clustering: {}", event);
			bus.addListener(event, new EventReplicationListener());
		}
		bus.addListener("Entity.insert", new EventReplicationListener());
		bus.addListener("Entity.remove", new EventReplicationListener());
		bus.addListener("Entity.update", new EventReplicationListener());
	}

	/**
	 * Publishes a locally raised bus event to the topic as a serialized map of event, headers,
	 * sending host name and value, unless the event came in from the cluster.
	 */
	private class EventReplicationListener
			implements com.dorsatec.kernel.messaging.MessageListener<com.dorsatec.kernel.messaging.Message> {
		public void newMessage(com.dorsatec.kernel.messaging.Message message) {
			if (Boolean.TRUE.equals(message.getHeaders().get("replicated")))
				return;

			Map map = new HashMap();
			map.put("event", message.getEvent());
			map.put("headers", message.getHeaders());
			map.put("server", Utils.hostname());
			map.put("value", message.getValue());

			topic.publish(serialize(map));
			if (log.isDebugEnabled())
				log.debug("Send: {} -> {}", message.getEvent(), Utils.toShortString(message.getValue().toString()));
		}
	}

	/* Leaves the cluster: shuts down the member and its threads */
	@Stop
	public void stop() {
		// hazelcast is null when the service was disabled, so stop is then a no-op.
		if (hazelcast != null)
			hazelcast.shutdown();
	}

	/**
	 * Reads the replication.master system property: unset or empty means master, otherwise only
	 * the exact string true does, so TRUE or false give false.
	 */
	public boolean isMaster() {
		String master = System.getProperty("replication.master");
		return isEmpty(master) || master.equals("true");
	}

	public boolean isEnabled() {
		return enable;
	}
}
