package com.dorsatec.kernel.di;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyInjector implements Injector {

	private static Logger log = LoggerFactory.getLogger(PropertyInjector.class);

	private String property;
	private Injector injector;
	private Field field;
	/**
	 * True only when secure.properties holds and the field's Property is marked secure.
	 */
	private boolean secure;

	/** The real value of each masked property, read in its place by every injector of that property. */
	private static Map<String, String> unmasked = new ConcurrentHashMap<>();

	// listeners keyed by object identity
	private Map<Object, PropertyChangeListener> listeners = Collections.synchronizedMap(new IdentityHashMap<Object, PropertyChangeListener>());

	public PropertyInjector(String property, Field field) {
		this.property = property;
		this.field = field;
		this.secure = Utils.prop(true, "secure.properties") && field.getAnnotation(Property.class).secure();
		Provider value = new PropertyValueProvider(property);
		this.injector = new FieldInjector(field, secure ? () -> ("****".equals(value.get()) ? unmasked.get(property) : value.get()) : value);
	}

	@Override
	public void inject(Object o) {
		injector.inject(o);

		// hide properties
		if (secure) {
			// Masking must come after injection; the field already holds the real value and later
			// reads of the property see ****, while injectors read the value kept in unmasked.
			mask();
		}

		// if the declaring class is not marked as short lived, then we want to be notified when a field is changed
		if (!Reflection.hasAnnotation(field.getDeclaringClass(), ShortLived.class)) {
			log.debug("Mapping {} -> {}", property, field.getDeclaringClass().getSimpleName() + "." + field.getName());

			PropertyMappingListener listener = new PropertyMappingListener(o);

			// Each long-lived object gets its own listener, so a change re-injects only that
			// instance.
			Kernel.get(PropertyMappingService.class).mapProperty(property, listener);
			// Kept by identity so uninject finds the same listener even when equals is overridden.
			listeners.put(o, listener);
		} else {
			log.trace("Intermittent Mapping {} -> {}", property, field.getDeclaringClass().getSimpleName() + "." + field.getName());
		}
	}

	/** Masks the property, keeping its real value in unmasked unless it is already masked. */
	private void mask() {
		String real = System.setProperty(property, "****");
		if (real != null && !real.equals("****")) {
			unmasked.put(property, real);
		}
	}

	@Override
	public void uninject(Object o) {
		injector.uninject(o);

		if (listeners.containsKey(o)) {
			log.trace("Unmapping {} -> {}", property, field.getDeclaringClass().getSimpleName() + "." + field.getName());
			Kernel.get(PropertyMappingService.class).unmapProperty(property, listeners.get(o));
			listeners.remove(o);
		}
	}

	private class PropertyMappingListener implements PropertyChangeListener {
		public Object object;

		private PropertyMappingListener(Object object) {
			this.object = object;
		}

		@Override
		public Object propertyChanged(String value) {

			log.trace("Remapping {} -> {}", property, field.getDeclaringClass().getSimpleName() + "." + field.getName());

			// The mapping service sets the new system property before calling this, so the real
			// value is read even after masking. The object is returned so its PropertyChanged
			// methods can run.
			injector.inject(object);

			// hide properties
			if (secure) {
				mask();
			}

			return object;
		}

	}

}
