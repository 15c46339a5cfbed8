/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Static reflection helpers. Nothing throws checked exceptions: failures are rethrown as
 * RuntimeException, and an exception thrown by an invoked method or constructor is rethrown as
 * it is (checked ones wrapped). Field and method lookups include superclasses, so they also work
 * on subclasses generated as proxies. Annotation lookups on classes also follow meta-annotations.
 */
public class Reflection {

	private Reflection() {
	}

	/* ---------- classes ---------- */

	/** Class.forName, unchecked. */
	public static Class forName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Class not found: " + name, e);
		}
	}

	/** Class.forName, or null when the class cannot be loaded. */
	public static Class safeForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** All superclasses and interfaces of clazz, recursively, nearest first (breadth first). */
	public static List<Class> getAllDeepSuper(Class clazz) {
		Set<Class> result = new LinkedHashSet<>();
		Deque<Class> queue = new ArrayDeque<>();
		queue.add(clazz);
		while (!queue.isEmpty()) {
			Class c = queue.poll();
			List<Class> direct = new ArrayList<>();
			if (c.getSuperclass() != null) {
				direct.add(c.getSuperclass());
			}
			direct.addAll(Arrays.asList(c.getInterfaces()));
			for (Class s : direct) {
				if (result.add(s)) {
					queue.add(s);
				}
			}
		}
		return new ArrayList<>(result);
	}

	/* ---------- annotations on classes ---------- */

	/**
	 * The annotation types present on the class (including @Inherited ones) plus, recursively,
	 * the annotations on those annotation types (meta-annotations), as the class-path scanner
	 * indexes them. The java.lang.annotation ones (@Retention, @Target...) are left out of the
	 * meta level.
	 */
	public static List<Class<? extends Annotation>> getAnnotations(Class clazz) {
		Set<Class<? extends Annotation>> result = new LinkedHashSet<>();
		for (Annotation a : clazz.getAnnotations()) {
			addWithMeta(a.annotationType(), result);
		}
		return new ArrayList<>(result);
	}

	private static void addWithMeta(Class<? extends Annotation> type, Set<Class<? extends Annotation>> result) {
		if (!result.add(type)) {
			return;
		}
		for (Annotation meta : type.getAnnotations()) {
			if (!isJavaMeta(meta.annotationType())) {
				addWithMeta(meta.annotationType(), result);
			}
		}
	}

	private static boolean isJavaMeta(Class<? extends Annotation> type) {
		return type.getName().startsWith("java.lang.annotation.");
	}

	/**
	 * The annotation of that type on the class or one of its superclasses, directly or on one of
	 * its annotations (meta-annotation, at any depth); null when there is none. A direct one wins.
	 */
	public static <A> A getAnnotation(Class<A> annotation, Class clazz) {
		Class<? extends Annotation> type = (Class<? extends Annotation>) annotation;
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			Annotation direct = c.getAnnotation(type);
			if (direct != null) {
				return (A) direct;
			}
		}
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Annotation a : c.getDeclaredAnnotations()) {
				Annotation found = findMeta(a.annotationType(), type, new HashSet<>());
				if (found != null) {
					return (A) found;
				}
			}
		}
		return null;
	}

	private static Annotation findMeta(Class<? extends Annotation> on, Class<? extends Annotation> type,
									   Set<Class> visited) {
		if (isJavaMeta(on) || !visited.add(on)) {
			return null;
		}
		Annotation direct = on.getAnnotation(type);
		if (direct != null) {
			return direct;
		}
		for (Annotation meta : on.getAnnotations()) {
			Annotation found = findMeta(meta.annotationType(), type, visited);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** True when getAnnotation finds the annotation (directly, on a superclass or as a meta-annotation). */
	public static boolean hasAnnotation(Class clazz, Class<? extends Annotation> annotation) {
		return getAnnotation(annotation, clazz) != null;
	}

	/* ---------- construction ---------- */

	/**
	 * A new instance of clazz built with the declared (any visibility) constructor whose parameter
	 * types accept the arguments' runtime types (a null argument fits any reference type). No
	 * arguments, or a null array, means the no-argument constructor.
	 */
	public static <T> T create(Class clazz, Object... args) {
		Object[] actual = args == null ? new Object[0] : args;
		for (Constructor c : getConstructors(clazz)) {
			if (accepts(c.getParameterTypes(), actual)) {
				return (T) construct(c, actual);
			}
		}
		throw new RuntimeException("No constructor of " + clazz.getName() + " accepts " + Arrays.toString(actual));
	}

	/** Loads the named class and creates an instance of it with its no-argument constructor. */
	public static <T> T create(Class<T> type, String className) {
		return type.cast(create(forName(className)));
	}

	private static boolean accepts(Class[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!ClassUtils.primitiveToWrapper(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/** The declared (non-synthetic) constructors of the class, in declaration order. */
	public static List<Constructor> getConstructors(Class clazz) {
		List<Constructor> list = new ArrayList<>();
		for (Constructor c : clazz.getDeclaredConstructors()) {
			if (!c.isSynthetic()) {
				list.add(c);
			}
		}
		return list;
	}

	/** The declared constructor with exactly these parameter types, or null. */
	public static Constructor getConstructor(Class clazz, Class... types) {
		try {
			return clazz.getDeclaredConstructor(types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** Constructor.newInstance, unchecked; works on non-public constructors too. */
	public static Object construct(Constructor constructor, Object... args) {
		constructor.trySetAccessible();
		try {
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Unable to construct " + constructor, e);
		}
	}

	/* ---------- fields ---------- */

	/**
	 * The instance fields of clazz and its superclasses, superclass fields first, each class's in
	 * declaration order (so a base entity's id comes first). Static and synthetic fields are left
	 * out.
	 */
	public static List<Field> getFields(Class clazz) {
		List<Class> chain = new ArrayList<>();
		for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(c);
		}
		Collections.reverse(chain);
		List<Field> list = new ArrayList<>();
		for (Class c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
					list.add(f);
				}
			}
		}
		return list;
	}

	/** The fields of getFields(clazz) that carry the annotation. */
	public static List<Field> getFields(Class clazz, Class<? extends Annotation> annotation) {
		List<Field> list = new ArrayList<>();
		for (Field f : getFields(clazz)) {
			if (f.isAnnotationPresent(annotation)) {
				list.add(f);
			}
		}
		return list;
	}

	/** The first field (in getFields order) carrying the annotation, or null. */
	public static Field getField(Class clazz, Class<? extends Annotation> annotation) {
		for (Field f : getFields(clazz)) {
			if (f.isAnnotationPresent(annotation)) {
				return f;
			}
		}
		return null;
	}

	/** The instance field with that name in clazz or its nearest superclass declaring it, or null. */
	public static Field getField(Class clazz, String name) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
					return f;
				}
			}
		}
		return null;
	}

	/** Reads the field, whatever its visibility. */
	public static Object getValue(Field field, Object target) {
		field.trySetAccessible();
		try {
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to read " + field, e);
		}
	}

	/** Writes the field, whatever its visibility. */
	public static void setValue(Field field, Object target, Object value) {
		field.trySetAccessible();
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to write " + field, e);
		}
	}

	/**
	 * Reads the field through its public getter when there is one (so Hibernate proxies load
	 * themselves), else directly.
	 */
	public static Object getValueByAccessor(Field field, Object target) {
		Method accessor = getAccessor(field);
		return accessor == null ? getValue(field, target) : invoke(accessor, target);
	}

	/** The public getter of the field (getX, or isX for a boolean), or null. */
	public static Method getAccessor(Field field) {
		String property = StringUtils.capitalize(field.getName());
		Method m = publicMethod(field.getDeclaringClass(), "get" + property);
		if (m == null && (field.getType() == boolean.class || field.getType() == Boolean.class)) {
			m = publicMethod(field.getDeclaringClass(), "is" + property);
		}
		return m == null || m.getReturnType() == void.class ? null : m;
	}

	private static Method publicMethod(Class clazz, String name, Class... types) {
		try {
			return clazz.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** True when the field is public or has a public getter, i.e. is readable as a bean property. */
	public static boolean isPublic(Field field) {
		return Modifier.isPublic(field.getModifiers()) || getAccessor(field) != null;
	}

	/** True for primitives, their wrappers and String: the types converted from text with ConvertUtils. */
	public static boolean isPrimitive(Class clazz) {
		return clazz.isPrimitive() || clazz == String.class || ClassUtils.wrapperToPrimitive(clazz) != null;
	}

	/* ---------- methods ---------- */

	/**
	 * Every method declared by the class, its superclasses (java.lang.Object included) and all
	 * their interfaces, nearest first, without synthetic and bridge methods. An overridden method
	 * is still listed after its override.
	 */
	private static List<Method> allMethods(Class clazz) {
		List<Class> types = new ArrayList<>();
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			types.add(c);
		}
		for (Class s : getAllDeepSuper(clazz)) {
			if (s.isInterface()) {
				types.add(s);
			}
		}
		if (clazz.isInterface()) {
			types.add(Object.class);
		}
		List<Method> list = new ArrayList<>();
		for (Class c : types) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.isSynthetic() && !m.isBridge()) {
					list.add(m);
				}
			}
		}
		return list;
	}

	/** Name and parameter types; a private method cannot be overridden, so its class is added. */
	private static String signature(Method m) {
		String key = m.getName() + Arrays.toString(m.getParameterTypes());
		return Modifier.isPrivate(m.getModifiers()) ? m.getDeclaringClass().getName() + "#" + key : key;
	}

	/**
	 * All methods of the class, inherited ones included (also those of java.lang.Object and of
	 * the interfaces), any visibility. Of a method that is overridden only the nearest version
	 * is listed.
	 */
	public static List<Method> getMethods(Class clazz) {
		Set<String> seen = new HashSet<>();
		List<Method> list = new ArrayList<>();
		for (Method m : allMethods(clazz)) {
			if (seen.add(signature(m))) {
				list.add(m);
			}
		}
		return list;
	}

	/**
	 * The methods carrying the annotation, nearest first. An override without the annotation
	 * does not hide an annotated superclass method (proxy subclasses do not copy annotations);
	 * when both carry it, only the override is listed.
	 */
	public static List<Method> getMethods(Class clazz, Class<? extends Annotation> annotation) {
		Set<String> seen = new HashSet<>();
		List<Method> list = new ArrayList<>();
		for (Method m : allMethods(clazz)) {
			if (m.isAnnotationPresent(annotation) && seen.add(signature(m))) {
				list.add(m);
			}
		}
		return list;
	}

	/** The first method with that name, nearest class first, any visibility; null when there is none. */
	public static Method getMethod(Class clazz, String name) {
		for (Method m : allMethods(clazz)) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	/** The public setter (setX with one parameter) of the property, or null. */
	public static Method getSetter(Class clazz, String property) {
		String name = "set" + StringUtils.capitalize(property);
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				return m;
			}
		}
		return null;
	}

	/* ---------- invocation ---------- */

	/**
	 * Method.invoke, whatever the method's visibility. An exception thrown by the method comes out
	 * as it is when unchecked, else wrapped in a RuntimeException.
	 */
	public static Object invoke(Method method, Object target, Object... args) {
		method.trySetAccessible();
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to invoke " + method, e);
		}
	}

	/** invoke on a static method. */
	public static Object invokeStatic(Method method, Object... args) {
		return invoke(method, null, args);
	}

	/**
	 * Invokes, without arguments, the first method of the object carrying the annotation and
	 * returns its result; null when there is no such method.
	 */
	public static Object invokeMethod(Object target, Class<? extends Annotation> annotation) {
		List<Method> methods = getMethods(target.getClass(), annotation);
		return methods.isEmpty() ? null : invoke(methods.get(0), target);
	}

	/** Like invokeMethod(Object, Class), but a failure is logged to log and null is returned. */
	public static Object invokeMethod(Object target, Class<? extends Annotation> annotation, Logger log) {
		try {
			return invokeMethod(target, annotation);
		} catch (RuntimeException e) {
			log.error("Failed to invoke @" + annotation.getSimpleName() + " method on " + target, e);
			return null;
		}
	}

	/**
	 * Invokes, without arguments, every method of the object carrying the annotation, superclass
	 * methods first. Returns true when at least one was invoked.
	 */
	public static boolean invokeMethods(Object target, Class<? extends Annotation> annotation) {
		List<Method> methods = getMethods(target.getClass(), annotation);
		Collections.reverse(methods);
		for (Method m : methods) {
			invoke(m, target);
		}
		return !methods.isEmpty();
	}

	private static RuntimeException rethrow(Throwable cause) {
		if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		throw new RuntimeException(cause);
	}
}
