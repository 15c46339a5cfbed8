package com.dorsatec.kernel.di;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Utils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provides(Property.class)
public class PropertyInjectionProvider implements ValueProvider<Property>, ValueInjectionProvider {

	private static final Logger log = LoggerFactory.getLogger(PropertyInjectionProvider.class);
	
	private List<Consumer<Field>> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Every field seen by getInjector, kept so listeners that register later can catch up.
	 */
	private Map<Field, Property> properties = new ConcurrentHashMap<>();
	
	public void newProperty(Field field, Property property) {
		// Listeners are told about a field only when it is new to the map.
		if (properties.putIfAbsent(field, property) == null) {
			// notify listeners that there is a new property of interest to them
			listeners.forEach(l -> l.accept(field));
		}
	}
	
	/**
	 * A new listener is first replayed all known fields, so it also sees fields added before it
	 * registered.
	 */
	public void registerPropertyListener(Consumer<Field> listener) {
		listeners.add(listener);
		properties.keySet().forEach(listener);
	}
	
	public PropertyInjectionProvider() {
		// make sure properties are loaded
		Utils.prop("load");
		// make sure this class is injected in other classes. ensures that load() is called when the first injection
		// happens
		Kernel.bind(PropertyInjectionProvider.class).toSingleton(this);
	}

	@SuppressWarnings("rawtypes")
	public Provider getProvider(Class clazz, Class fieldType, String fieldName, Property prop) {
		// An empty value() falls back to the given name; constructor parameters pass an empty
		// name.
		String key = (Utils.isEmpty(prop.value()) ? fieldName : prop.value());
		return new PropertyValueProvider(key);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Injector getInjector(Field field) {
		Property prop = field.getAnnotation(Property.class);
		newProperty(field, prop);
		// Same key rule as getProvider: the field name stands in for an empty value().
		String key = (Utils.isEmpty(prop.value()) ? field.getName() : prop.value());

		return new PropertyInjector(key, field);
	}
	
	
}
