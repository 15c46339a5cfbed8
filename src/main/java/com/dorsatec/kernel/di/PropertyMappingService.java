/*
 * Keeps, for each property name, the listeners that re-inject fields when that property changes,
 * and applies changes. propertiesChanged sends each property name on the message bus, stores the
 * value as a system property and calls its listeners, all while holding the mapping lock. After
 * releasing the lock it invokes the @PropertyChanged methods of each object the listeners
 * returned, once per object.
 */
package com.dorsatec.kernel.di;

import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.LinkedMapList;
import com.dorsatec.utils.collections.MapList;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps properties to registered listeners
 * 
 */
@Singleton
public class PropertyMappingService {

	private static final Logger log = LoggerFactory.getLogger(PropertyMappingService.class);
	
	/**
	 * Every method here reads or writes this only inside synchronized (mapping).
	 */
	private MapList<String, PropertyChangeListener> mapping = new LinkedMapList();

	@In
	private MessageBus bus;

	public void mapProperty(String property, PropertyChangeListener listener) {
		synchronized (mapping) {
			mapping.put(property, listener);
		}
	}
	
	public void propertyChanged(String property, String value) {
		propertiesChanged(Utils.map(property, value));
	}

	public void propertiesChanged(Map<String, String> properties) {
		// An identity map, so an object updated through several properties has its
		// @PropertyChanged methods invoked once, whatever its equals does.
		Map<Object, Object> updated = new IdentityHashMap<Object, Object>();
		
		synchronized (mapping) {

			for (String property : properties.keySet()) {
				String value = properties.get(property);

				// The bus message carries only the property name and is sent before the new value
				// is stored.
				bus.send("Property.update", property);
				System.setProperty(property, value);

				List<PropertyChangeListener> list = mapping.get(property);
				if (list != null) {
					for (PropertyChangeListener listener : list) {
						Object result = listener.propertyChanged(value);
						updated.put(result, true);
					}
				}
			}

		}
		
		// Runs after the lock is released, on each distinct object the listeners returned.
		for (Object o : updated.keySet()) {
			Reflection.invokeMethod(o, PropertyChanged.class, log);
		}
		
	}

	public void unmapProperty(String property, PropertyChangeListener listener) {
		synchronized (mapping) {
			mapping.remove(property, listener);
		}
	}
}
