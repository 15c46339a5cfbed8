/*
 * Each test starts the shared Kernel singleton with a chosen set of nested service classes, then
 * checks the result through Kernel's static lookups. Services record what they do in EVENTS, so
 * assertions compare ordered lists of strings. @Before keeps the db role off. @After stops the
 * kernel, empties EVENTS and removes the system properties the tests set, so the tests don't
 * depend on their run order.
 */
package com.dorsatec.kernel;

import static org.junit.Assert.*;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChanged;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.di.Provides;
import com.dorsatec.kernel.di.ValueProvider;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.BypassExtensions;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.kernel.service.CompositeProvider;
import com.dorsatec.kernel.service.Extension;
import com.dorsatec.kernel.service.ExtensionProvider;
import com.dorsatec.kernel.service.HandledError;
import com.dorsatec.kernel.service.ServiceExtension;
import com.dorsatec.kernel.service.ServiceInterface;
import com.dorsatec.kernel.service.ServiceProvider;
import com.dorsatec.kernel.service.ServiceProviderExtension;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The container (start order, roles, lookup and binding, injection, properties, scopes, extension
 * points, interception), each through a kernel started as an application starts it.
 */
public class ContainerTest {
	/**
	 * This is also the prefix stop() matches when it clears properties. The Greeter property and
	 * com.dorsatec.kernel.ContainerTestDisabled.disable both start with it.
	 */
	static final String PKG = ContainerTest.class.getName();
	/**
	 * Synchronized, since service callbacks and listeners append to it. Assertions compare whole
	 * lists, so it has to be emptied after each test.
	 */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void noDatabase() {
		// A leading minus switches a role off, as rolesAndSwitches shows for c; here it keeps the
		// db role, and any database, out of every test.
		System.setProperty("startup.roles", "-db");
	}

	@After
	public void stop() {
		Kernel.instance().stop();
		EVENTS.clear();
		// Clears by prefix rather than by name, so a new property under PKG or test. needs no
		// entry here.
		System.getProperties().stringPropertyNames().stream().filter(p -> p.startsWith(PKG) || p.startsWith("test.") || p.equals("startup.roles"))
				.forEach(System::clearProperty);
	}

	@Singleton @AutoStart(priority = 20)
	public static class Late {
		@Start public void start() { EVENTS.add("start late"); }
		@Stop public void stop() { EVENTS.add("stop late"); }
	}

	@Singleton @AutoStart(priority = 10)
	public static class Early {
		@Start public void start() { EVENTS.add("start early"); }
		@Stop public void stop() { EVENTS.add("stop early"); }
	}

	@Test
	public void startsByPriorityAndStopsInReverse() {
		// Late is passed before Early, so the start order seen comes from the priorities 10 and
		// 20, not from the argument order.
		Kernel.instance().start(PKG, Late.class, Early.class);
		assertEquals(List.of("start early", "start late"), EVENTS);
		// found by scanning the kernel's own classes
		assertNotNull(Kernel.get(Scheduler.class));
		assertNotNull(Kernel.get(MessageBus.class));
		Kernel.instance().stop();
		assertEquals(List.of("start early", "start late", "stop late", "stop early"), EVENTS);
	}

	@Singleton @AutoStart(role = "a") public static class RoleA { }
	@Singleton @AutoStart(role = { "a", "c" }) public static class RoleAC { @Start public void start() { EVENTS.add("ac"); } }

	@Test
	public void rolesAndSwitches() {
		// Roles a and b are on and c is off. RoleAC names both a and c and stays unstarted while c
		// is off. ContainerTestDisabled's role b is on, but the switch below keeps it off too.
		System.setProperty("startup.roles", "a,b,-c");
		System.setProperty(ContainerTestDisabled.class.getName() + ".disable", "true");
		Kernel.instance().start(PKG, RoleA.class, ContainerTestDisabled.class, RoleAC.class);
		// Empty, because RoleAC and ContainerTestDisabled did not start and RoleA has no @Start
		// method.
		assertTrue(EVENTS.isEmpty());
		assertNotNull(Kernel.safeGet(RoleA.class));
		assertNull(Kernel.safeGet(RoleAC.class));
		assertTrue(Kernel.instance().isRoleEnabled("a"));
		assertFalse(Kernel.instance().isRoleEnabled("c"));

		// Registering c while the kernel runs starts RoleAC at once, with no new start call.
		Kernel.container().registerRoles("c");
		assertEquals(List.of("ac"), EVENTS);
		assertTrue(Kernel.instance().isRoleEnabled("c"));
	}

	@ServiceInterface public interface Greeter { String greet(); }
	@Singleton @AutoStart(priority = 30) public static class English implements Greeter { public String greet() { return "hello"; } }
	@Singleton @AutoStart(priority = 5) public static class French implements Greeter { public String greet() { return "bonjour"; } }
	@Singleton public static class German implements Greeter { public String greet() { return "hallo"; } }
	public static class Spanish implements Greeter { public String greet() { return "hola"; } }

	public static class Aware implements com.dorsatec.kernel.service.BindAware {
		com.dorsatec.kernel.service.Binder binder;
		public void setBinder(com.dorsatec.kernel.service.Binder binder) { this.binder = binder; }
		public com.dorsatec.kernel.service.Binder getBinder() { return binder; }
		public void unbind() { binder.unbind(); }
	}

	@Test
	public void lookupAndBinding() throws Exception {
		Kernel.instance().start(PKG, English.class, French.class);
		// English has priority 30 and French 5; the lookup returns French, the lower value.
		assertEquals("bonjour", Kernel.<Greeter>get(Greeter.class).greet());
		assertSame(Kernel.get(Greeter.class), Kernel.get(Greeter.class.getName()));

		// German is not among the started classes, so it is registered before the override names
		// it.
		Kernel.instance().registerClass(German.class);
		Kernel.override(Greeter.class, German.class);
		assertEquals("hallo", Kernel.<Greeter>get(Greeter.class).greet());
		// a class outside the scanned index has no annotations, and can still be bound
		assertFalse(Kernel.instance().hasAnnotation(String.class, Singleton.class));
		Kernel.override(Greeter.class, Spanish.class);
		assertEquals("hola", Kernel.<Greeter>get(Greeter.class).greet());

		// Late is annotated @Singleton, yet a toClass binding yields a new instance on each get.
		Kernel.bind(Runnable.class).toClass(Late.class);
		assertNotSame(Kernel.get(Runnable.class), Kernel.get(Runnable.class));
		Kernel.bind(CharSequence.class).toProvider(new ServiceProvider() {
			public Object get() { return "provided"; }
			public Class getInstanceClass() { return String.class; }
		});
		assertEquals("provided", Kernel.get(CharSequence.class));

		Aware aware = new Aware();
		Kernel.bind(Aware.class).toSingleton(aware);
		// a BindAware value is handed its binder; through it a singleton stays bound
		aware.unbind();
		assertSame(aware, Kernel.get(Aware.class));

		// thread scope: visible to the binding thread only, released by the value itself
		Kernel.bind(HandledError.class).toThreadLocal(new HandledError());
		// A one-element array, because the lambda may only capture an effectively final local; the
		// other thread writes its lookup result into it.
		Object[] other = new Object[1];
		Thread t = new Thread(() -> other[0] = Kernel.safeGet(HandledError.class));
		t.start();
		t.join();
		assertNull(other[0]);
		Kernel.get(HandledError.class).unbind();
		assertNull(Kernel.safeGet(HandledError.class));

		// session scope: kept in the session of the request bound to this thread
		Map<String, Object> attributes = new HashMap<>();
		// setAttribute stores into attributes. Every other method returns attributes.get of its
		// first argument, so getAttribute("cart") reads the stored value.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : attributes.get(a[0]));
		// Every method returns the session, so whatever call reaches for the session gets this
		// one.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> session);
		// The request must be bound to this thread before the session-scoped binding, which
		// reaches the session through it.
		Kernel.bind(HttpServletRequest.class).toThreadLocal(request);
		Kernel.bind(StringBuilder.class).toSessionScoped(new StringBuilder("cart"), "cart");
		assertEquals("cart", attributes.get("cart").toString());
		assertSame(attributes.get("cart"), Kernel.get(StringBuilder.class));

		// of two composed providers, the current one wins, whichever the two are
		com.dorsatec.utils.Provider one = () -> "one", two = () -> "two";
		assertEquals("two", CompositeProvider.compose(one, two).get());
		assertEquals("one", CompositeProvider.compose(two, one).get());
	}

	@Test
	public void implementationFromSystemProperty() {
		// A system property named after the interface and holding an implementation class name
		// picks German, even though English has an AutoStart priority and German has none.
		System.setProperty(Greeter.class.getName(), German.class.getName());
		Kernel.instance().start(PKG, English.class, German.class);
		assertEquals("hallo", Kernel.<Greeter>get(Greeter.class).greet());
	}

	@Test
	public void unbindAndDestroyStopTheService() {
		Kernel.instance().start(PKG, Late.class);
		Late late = Kernel.get(Late.class);
		// Unbinding a started singleton runs its @Stop, and the next get builds a new instance.
		Kernel.unbind(late);
		assertEquals(List.of("start late", "stop late"), EVENTS);
		assertNotSame(late, Kernel.get(Late.class));
		// destroy runs @Stop even on an instance the kernel never created.
		Kernel.destroy(new Early());
		assertEquals("stop early", EVENTS.get(EVENTS.size() - 1));
	}

	@Retention(RetentionPolicy.RUNTIME) public @interface Answer { }

	@Provides(Answer.class)
	public static class AnswerProvider implements ValueProvider<Answer> {
		public com.dorsatec.utils.Provider getProvider(Class clazz, Class type, String name, Answer answer) {
			return () -> 42;
		}
	}

	@Singleton
	public static class Injected {
		@In Scheduler scheduler;
		/**
		 * The injection test starts no Greeter class, so this field stays null instead of failing.
		 */
		@In(nullable = true) Greeter none;
		@Answer int answer;
		final Early early;
		/**
		 * Constructor parameters are filled from the container, so early is the same Early
		 * singleton that Kernel.get returns.
		 */
		public Injected(Early early) { this.early = early; }
	}

	@Test
	public void injection() {
		Kernel.instance().start(PKG, AnswerProvider.class, Injected.class, Early.class);
		Injected injected = Kernel.get(Injected.class);
		assertSame(Kernel.get(Scheduler.class), injected.scheduler);
		assertNull(injected.none);
		assertEquals(42, injected.answer);
		assertSame(Kernel.get(Early.class), injected.early);

		Injected extended = new Injected(null);
		Kernel.extend(extended);
		assertSame(injected.scheduler, extended.scheduler);
	}

	@Singleton
	public static class Configured {
		@Property("test.port") int port;
		@Property("test.name") String name;
		@Property("test.conf") String conf;
		@Property(value = "test.secret", secure = true) String secret;
		/**
		 * The recorded port shows this runs after the new value is set on the field.
		 */
		@PropertyChanged public void changed() { EVENTS.add("changed " + port); }
	}

	@Test
	public void properties() throws Exception {
		File conf = new File("conf");
		conf.mkdirs();
		File file = new File(conf, "local.properties");
		// The test.name written here is the value the field ends up with, over any other source.
		Files.writeString(file.toPath(), "test.conf=from conf\ntest.name=overridden\n");
		System.setProperty("property.file", "container-test.properties");
		try {
			Kernel.instance().start(PKG, Configured.class);
		} finally {
			// Deleted right after start, because values are read while the kernel starts; the
			// finally keeps the file from outliving a failed start.
			file.delete();
		}
		Configured configured = Kernel.get(Configured.class);
		assertEquals(8080, configured.port);
		assertEquals("overridden", configured.name);
		assertEquals("from conf", configured.conf);
		assertEquals("s3cret", configured.secret);
		// A secure property is masked as **** in the system properties, while the field keeps the
		// real value.
		assertEquals("****", System.getProperty("test.secret"));

		List<String> updates = new ArrayList<>();
		Kernel.<MessageBus>get(MessageBus.class).addSyncListener("Property.update", (MessageListener<Message>) m -> updates.add((String) m.getValue()));
		// This one call updates the field, sends Property.update with the property's name as the
		// value, and calls @PropertyChanged; each step is checked below.
		Kernel.<PropertyMappingService>get(PropertyMappingService.class).propertyChanged("test.port", "9090");
		assertEquals(9090, configured.port);
		assertEquals(List.of("test.port"), updates);
		assertEquals(List.of("changed 9090"), EVENTS);

		// a masked secure property still reaches a second object, also after a change
		Configured other = new Configured();
		Kernel.extend(other);
		assertEquals("s3cret", other.secret);
		Kernel.<PropertyMappingService>get(PropertyMappingService.class).propertyChanged("test.secret", "n3w");
		assertEquals("n3w", configured.secret);
		assertEquals("n3w", other.secret);
	}

	/**
	 * A client-scoped service is built anew for each lookup.
	 */
	@ClientScopedService public static class PerLookup { }

	@Retention(RetentionPolicy.RUNTIME) public @interface Pooled { }

	@ServiceProviderExtension(Pooled.class)
	public static class PooledProvider implements ServiceProvider {
		public PooledProvider(com.dorsatec.kernel.service.ServiceFactory factory) { }
		public Object get() { return "pooled"; }
		public Class getInstanceClass() { return String.class; }
	}

	@com.dorsatec.kernel.service.Service @Pooled public static class PooledService { }

	@ServiceExtension
	public static class Tagging implements ExtensionProvider {
		public Extension getExtension(Class clazz) {
			return new Extension() {
				public Object extend(Object service) { EVENTS.add("extend " + clazz.getSimpleName()); return service; }
				public void unextend(Object service) { }
			};
		}
	}

	@Singleton @BypassExtensions public static class Bypassing { @In Scheduler scheduler; }

	@Test
	public void scopesAndExtensionPoints() {
		Kernel.instance().start(PKG, Tagging.class, PerLookup.class, PooledProvider.class, PooledService.class, Bypassing.class);
		assertNotSame(Kernel.get(PerLookup.class), Kernel.get(PerLookup.class));
		assertEquals("pooled", Kernel.get(PooledService.class));
		assertNull(Kernel.<Bypassing>get(Bypassing.class).scheduler);
		// Two lookups of a client-scoped service give two new instances, each extended once.
		assertEquals(2, Collections.frequency(EVENTS, "extend PerLookup"));
		assertFalse(EVENTS.contains("extend Bypassing"));
	}

	@Retention(RetentionPolicy.RUNTIME) public @interface Audited { }

	@com.dorsatec.kernel.aop.Interceptor(Audited.class)
	public static class AuditInterceptor implements java.lang.reflect.InvocationHandler {
		public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
			EVENTS.add("audit " + method.getName() + " " + args[0]);
			// This returns null, yet deposit still returns "ok 5", and the audit entry is recorded
			// before "deposit". The interceptor runs ahead of the method without replacing its
			// result.
			return null;
		}
	}

	@Singleton @Audited
	public static class Account {
		public String deposit(int amount) { EVENTS.add("deposit"); return "ok " + amount; }
	}

	@Test
	public void interception() {
		Kernel.instance().start(PKG, AuditInterceptor.class, Account.class);
		Account account = Kernel.get(Account.class);
		assertEquals("ok 5", account.deposit(5));
		// toString goes to the class itself, past the interceptor
		assertTrue(account.toString().startsWith(Account.class.getName()));
		assertEquals(List.of("audit deposit 5", "deposit"), EVENTS);
	}
}

/** Outside ContainerTest, because a nested class name holds a '$', and the disable switch is a regular expression. */
@Singleton @AutoStart(role = "b")
class ContainerTestDisabled {
	/**
	 * This would record b if it started; rolesAndSwitches uses its absence to show that the
	 * disable switch wins over the enabled role b.
	 */
	@Start public void start() { ContainerTest.EVENTS.add("b"); }
}
