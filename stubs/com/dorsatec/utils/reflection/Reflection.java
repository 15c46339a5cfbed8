/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers working with FieldWrapper; they share the lookup rules of
 * com.dorsatec.utils.Reflection.
 */
public class Reflection {

	private Reflection() {
	}

	/** Class.forName, unchecked. */
	public static Class forName(String name) {
		return com.dorsatec.utils.Reflection.forName(name);
	}

	/**
	 * The instance fields (static and synthetic ones left out, transient ones kept) of clazz and
	 * its superclasses, superclass fields first.
	 */
	public static List<FieldWrapper> getFields(Class clazz) {
		List<FieldWrapper> list = new ArrayList<>();
		for (Field field : com.dorsatec.utils.Reflection.getFields(clazz)) {
			list.add(new FieldWrapper(field));
		}
		return list;
	}

	/** The first field carrying the annotation, or null. */
	public static FieldWrapper getField(Class clazz, Class<? extends Annotation> annotation) {
		Field field = com.dorsatec.utils.Reflection.getField(clazz, annotation);
		return field == null ? null : new FieldWrapper(field);
	}

	/**
	 * Runs, without arguments, every method of the object carrying the annotation (superclass
	 * methods first). Nothing happens for null, which serializes as JSON null.
	 */
	public static void invokeMethods(Object object, Class<? extends Annotation> annotation) {
		if (object != null) {
			com.dorsatec.utils.Reflection.invokeMethods(object, annotation);
		}
	}
}
