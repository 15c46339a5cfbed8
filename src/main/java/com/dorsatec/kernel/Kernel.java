/*
 * Holds the process-wide service container and an annotation index built by scanning the class
 * path. start widens the package filter, rescans, adds any explicitly given classes to the index,
 * then starts the container for that package list. The index maps annotation names to class names
 * and class names to their annotation names. Both maps are trimmed to the package prefixes, and
 * they answer usesAnnotation, hasAnnotation and annotations. stop discards the container so a
 * later start creates a new one, and the static methods forward to whatever container the
 * singleton holds.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.ServiceContainer;
import com.dorsatec.utils.Reflection;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.scannotation.AnnotationDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependency injection container implementation.
 */
public class Kernel implements Controllable {

	private final Logger log = LoggerFactory.getLogger(Kernel.class);

	/* The index contains the set of annotated classes */
	private Map<String, Set<String>> annotationIndex;
	/**
	 * Class name to the names of its annotations; the reverse of annotationIndex.
	 */
	private Map<String, Set<String>> classIndex;

	/**
	 * Starts with a comma so it can be appended directly to a package name, forming the
	 * comma-separated prefix list that filter splits.
	 */
	private static String CORE_PACKAGES = ",com.dorsatec.kernel.service,com.dorsatec.kernel.di,com.dorsatec.kernel.schedule,com.dorsatec.kernel.messaging";

	/** The singleton instance */
	private static Kernel INSTANCE = new Kernel();

	private ServiceContainer container;

	public static Kernel instance() {
		return INSTANCE;
	}

	private Kernel() {
		container = newContainer();
	}

	public void registerService(Class clz) {
		container.registerService(clz);
	}

	/**
	 * Needs a prior scan, since both index maps are created there; re-registering a class replaces
	 * its entry in classIndex and only adds to annotationIndex.
	 */
	public void registerClass(Class clazz) {
		Set annotations = new HashSet();
		classIndex.put(clazz.getName(), annotations);

		for (Class<Annotation> annot : (List<Class<Annotation>>) (List) Reflection.getAnnotations(clazz)) {
			Set<String> classes = annotationIndex.get(annot.getName());
			if (classes == null) {
				classes = new HashSet<>();
				annotationIndex.put(annot.getName(), classes);
			}
			classes.add(clazz.getName());
			annotations.add(annot.getName());
		}
	}

	private static ServiceContainer newContainer() {
		// The implementation is loaded by class name through Reflection.create.
		return Reflection.create(ServiceContainer.class, "com.dorsatec.kernel.service.ServiceContainerImpl");
	}

	public void start(String pkg, Class... classes) {
		// For com.acme this becomes
		// com.acme,com.dorsatec.kernel.service,...,com.dorsatec.kernel.messaging; com.dorsatec
		// itself already prefixes the core packages, so it is left unchanged.
		if (!pkg.equals("com.dorsatec")) pkg += CORE_PACKAGES;

		// Recreates the container after stop has set it to null.
		if (container == null) {
			container = newContainer();
		}

		// Scanning first gives registerClass fresh index maps to add to before the container
		// starts.
		scanClassPath(pkg);
		for (Class clz : classes) {
			registerClass(clz);
		}
		container.start(pkg);
	}

	public void scan(String pkg) {
		scanClassPath(pkg);
	}

	/** Start the core packages */
	@Override
	public void start() {
		start("com.dorsatec");
	}

	public void start(Class... classes) {
		start("com.dorsatec", classes);
	}

	public boolean isRoleEnabled(String role) {
		return instance().container.isRoleEnabled(role);
	}

	/** Get all the classes with the provided annotation */
	public List<Class> usesAnnotation(Class<? extends Annotation> annotation) {
		List<Class> list = new ArrayList<Class>();
		Set<String> set = annotationIndex.get(annotation.getName());
		// An annotation with no indexed classes yields an empty list rather than null.
		if (set == null) {
			log.debug("No classes found with annotation : {}", annotation);
			return list;
		}
		for (String className : set) {
			try {
				Class clazz = Class.forName(className);

				/* Skip annotations and interfaces themselves. */
				if (clazz.isAnnotation() || clazz.isInterface())
					continue;

				list.add(clazz);
			} catch (Throwable e) {
				log.error("Unable to load class: " + className, e);
			}
		}
		return list;
	}

	public boolean hasAnnotation(Class clazz, Class<? extends Annotation> annot) {
		Set<String> annots = classIndex.get(clazz.getName());
		return annots != null && annots.contains(annot.getName());
	}

	public List<Class> annotations(Class clazz) {
		List<Class> list = new ArrayList<Class>();
		// Unindexed classes give an empty list; names Reflection.forName cannot load are logged
		// and skipped.
		for (String cls : classIndex.getOrDefault(clazz.getName(), Collections.emptySet())) {
			try {
				list.add(Reflection.forName(cls));
			} catch (Exception e) {
				log.error("Unable to find annotation class " + cls + " for " + clazz, e);
			}
		}
		return list;
	}

	/** Scan the application classpath for annotations */
	public void scanClassPath(String pkg) {
		try {
			AnnotationDB db = new AnnotationDB();
			List<URL> urls = new ArrayList<URL>();
			// Only class path entries that exist on disk are considered.
			StringTokenizer tokenizer = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
			while (tokenizer.hasMoreTokens()) {
				String path = tokenizer.nextToken();
				File fp = new File(path);
				if (!fp.exists()) continue;

				urls.add(fp.toURL());
			}

			List<URL> toScan = new ArrayList<URL>();
			for (URL url : urls) {
				// An entry is scanned if it is the one named kernel jar or passes isAppClass.
				if (!isKernelClass(url) && !isAppClass(url))
					continue;
				toScan.add(url);
			}
			db.scanArchives(toScan.toArray(new URL[] {}));
			// Unresolved cross references to interfaces or meta-annotations outside the scanned
			// entries are logged at trace level, and scanning continues.
			try {
				db.crossReferenceImplementedInterfaces();
			} catch (AnnotationDB.CrossReferenceException e) {
				log.trace("Interfaces outside the scanned archives: {}", e.getUnresolved());
			}
			try {
				db.crossReferenceMetaAnnotations();
			} catch (AnnotationDB.CrossReferenceException e) {
				log.trace("Annotations outside the scanned archives: {}", e.getUnresolved());
			}
			// Each scan replaces both indexes, then drops class names outside the package
			// prefixes.
			annotationIndex = db.getAnnotationIndex();
			classIndex = db.getClassIndex();
			filter(annotationIndex, pkg);
			filter(classIndex, pkg);
		} catch (Exception e) {
			throw new RuntimeException("Error while scanning class path", e);
		}
	}

	private boolean isKernelClass(URL url) {
		return url.toString().endsWith("egis-kernel.jar");
	}

	/**
	 * Check to see if the URL looks like an application jar url
	 */
	private boolean isAppClass(URL url) {
		// Any URL containing lib is rejected, even a name like library; otherwise jars, bin/ or
		// build/ endings and /classes/ paths are accepted, e.g. file:/app/target/classes/.
		return !url.toString().contains("lib")
		        && (url.toString().endsWith(".jar")
		                || url.toString().endsWith("bin/")
		                || url.toString().contains("/classes/")
		                || url.toString().endsWith("build/"));
	}

	private void filter(Map<String, Set<String>> sets, String pkg) {
		for (Set<String> set : sets.values()) {
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				boolean matched = false;
				String val = iter.next();
				// A class name is kept if it starts with any comma-separated prefix; unmatched
				// names are removed from the index sets in place.
				for (String p : pkg.split(",")) {
					if (val.startsWith(p)) {
						matched = true;
						break;
					}
				}
				if (!matched) iter.remove();
			}
		}
	}

	@Override
	public void stop() {
		// A second stop returns early, because the first one set the container to null.
		if (instance().container == null) return;
		instance().container.stop();
		instance().container = null;
	}


	//============================================================================================
	//  Kernel API methods
	//============================================================================================

	/** Get a service from the service container */
	public static <T> T get(Class<? extends T> clazz) {
		return instance().container.get(clazz);
	}

	/** Get a service by name from the service container */
	public static Object get(String service) {
		return instance().container.get(service);
	}

	/** Get a service if registered */
	public static <T> T safeGet(Class<? extends T> clazz) {
		// Meant for optional services; ClusterService and DbManagerStub both check its result for
		// null.
		return instance().container.safeGet(clazz);
	}

	public static void destroy(Object o) {
		instance().container.destroy(o);
	}

	public static void unbind(Object o) {
		instance().container.unbind(o);
	}

	public static void override(Class service, Class impl) {
		instance().container.override(service, impl);
	}

	public static Binder bind(Class service) {
		return instance().container.bind(service);
	}

	public static void extend(Object o) {
		instance().container.extend(o);
	}

	public static ServiceContainer container() {
		return instance().container;
	}
}
