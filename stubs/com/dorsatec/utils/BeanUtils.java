/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;

/** Copies bean state field by field (instance fields, superclasses included, any visibility). */
public class BeanUtils {

	private BeanUtils() {
	}

	/**
	 * Field name to value of the bean's non-transient instance fields, in Reflection.getFields
	 * order. Null values are left out, so loading the map onto another bean never clears a field
	 * (such as the id of the stored copy).
	 */
	public static Map<String, Object> getFields(Object bean) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Field field : Reflection.getFields(bean.getClass())) {
			if (Modifier.isTransient(field.getModifiers())) {
				continue;
			}
			Object value = Reflection.getValue(field, bean);
			if (value != null) {
				map.put(field.getName(), value);
			}
		}
		return map;
	}

	/**
	 * Sets each value of the map on the target's field of the same name; names without a field
	 * are ignored. A value that does not fit the field's type (such as text for a number) is
	 * converted with ConvertUtils.
	 */
	public static void load(Object target, Map<String, ?> values) {
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			Field field = Reflection.getField(target.getClass(), entry.getKey());
			if (field == null) {
				continue;
			}
			Object value = entry.getValue();
			if (value != null && !ClassUtils.primitiveToWrapper(field.getType()).isInstance(value)) {
				value = ConvertUtils.convert(value, field.getType());
			}
			if (value == null && field.getType().isPrimitive()) {
				continue;
			}
			Reflection.setValue(field, target, value);
		}
	}
}
