/*
 * Picks a marshaller for a class by trying, in turn, an exact hit in the fixed core table, a hit
 * in the soft-referenced cache, a marshaller inherited from a super type, and finally a new
 * BeanMarshaller. The other marshallers call back into it for nested values, so it drives the
 * recursion of the whole JSON output. Core and cache are static concurrent maps shared by all
 * callers.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.js.JsonString;
import com.google.common.util.concurrent.AtomicDouble;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MarshallFactory {

	/**
	 * Fixed mapping from exact classes, primitive types included, to shared marshaller instances;
	 * it is filled once in the static block.
	 */
	private static Map<Class, Marshaller> core = new ConcurrentHashMap<Class, Marshaller>();

	/**
	 * Remembers super-type matches for subclasses. BeanMarshallers are never put here, so each
	 * bean lookup builds a new one.
	 */
	private static Map<Class, SoftReference<Marshaller>> cache = new ConcurrentHashMap<Class, SoftReference<Marshaller>>();

	static {
		core.put(String.class, new StringMarshaller());
		core.put(Long.class, new PrimitiveMarshaller());
		core.put(long.class, new PrimitiveMarshaller());

		core.put(BigDecimal.class, new PrimitiveMarshaller());
		core.put(BigInteger.class, new PrimitiveMarshaller());
		core.put(AtomicLong.class, new PrimitiveMarshaller());
		core.put(AtomicInteger.class, new PrimitiveMarshaller());
		core.put(AtomicBoolean.class, new PrimitiveMarshaller());
		core.put(AtomicDouble.class, new PrimitiveMarshaller());

		core.put(Integer.class, new PrimitiveMarshaller());
		core.put(int.class, new PrimitiveMarshaller());

		core.put(Float.class, new PrimitiveMarshaller());
		core.put(float.class, new PrimitiveMarshaller());

		core.put(double.class, new PrimitiveMarshaller());
		core.put(Double.class, new PrimitiveMarshaller());

		core.put(Boolean.class, new PrimitiveMarshaller());
		core.put(boolean.class, new PrimitiveMarshaller());

		core.put(List.class, new CollectionFieldMarshaller());
		core.put(Set.class, new CollectionFieldMarshaller());
		core.put(Collection.class, new CollectionFieldMarshaller());
		core.put(AbstractCollection.class, new CollectionFieldMarshaller());

		core.put(Date.class, new DateMarshaller());
		core.put(Map.class, new MapMarshaller());

		core.put(Enum.class, new EnumMarshaller());

		core.put(JsonString.class, new JsonStringMarshaller());
	}

	private MarshallFactory() {

	}

	/**
	 * Uses a fresh context, so no classes count as visited and inline-only is off.
	 */
	public static Marshaller getMarshaller(Class clazz) {

		return getMarshaller(clazz, false, new MarshallContext());

	}

	public static Marshaller getMarshaller(Class clazz, boolean inlineOnly, MarshallContext ctx) {
		if (core.containsKey(clazz)) {

			return core.get(clazz);
		}

		if (cache.containsKey(clazz)) {

			return cache.get(clazz).get();
		}

		// fall back to the marshaller of the nearest known super type and remember it
		List<Class> supers = Reflection.getAllDeepSuper(clazz);

		// Example: ArrayList is not in core, but when List or AbstractCollection is among its
		// super types it gets the CollectionFieldMarshaller, and that choice is cached for
		// ArrayList. An enum class reaches EnumMarshaller the same way through Enum.
		for (Class superClass : supers) {
			if (cache.containsKey(superClass)) {
				cache.put(clazz, cache.get(superClass));
				return cache.get(superClass).get();
			}
			if (core.containsKey(superClass)) {

				cache.put(clazz, new SoftReference(core.get(superClass)));
				return core.get(superClass);
			}
		}
		// The inlineOnly flag and the context matter only here; core and cached marshallers ignore
		// both.
		return new BeanMarshaller(clazz, inlineOnly, ctx.cloneCtx());
	}

	public static Marshaller getListMarshaller(Class clazz) {
		return new CollectionFieldMarshaller();
	}

	/**
	 * Lists always get a new CollectionFieldMarshaller; other objects are looked up by their
	 * runtime class.
	 */
	public static String marshall(Object o, MarshallContext ctx) {
		if (o instanceof List) {
			return getListMarshaller(o.getClass()).marshall(o, ctx).toString();
		} else {
			return getMarshaller(o.getClass()).marshall(o, ctx).toString();
		}
	}

}
