/*
 * Builds dependency-injection extensions for classes and supplies constructor arguments. Both rely
 * on a table that maps an annotation type to the ValueProvider registered for it. start fills that
 * table from each class annotated with @Provides, so it must run before getExtension or
 * getConstructorParams can resolve anything. getExtension collects one injector per recognized
 * field annotation, combines them in a CompositeInjector and wraps that in a DIExtension, whose
 * extend injects into an object. getConstructorParams returns a provider of argument arrays
 * resolved through the same table.
 */
package com.dorsatec.kernel.di;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.ConstructorParamProvider;
import com.dorsatec.kernel.service.Extension;
import com.dorsatec.kernel.service.ExtensionProvider;
import com.dorsatec.kernel.service.ServiceExtension;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceExtension
public class DIExtensionProvider implements ExtensionProvider, ConstructorParamProvider {
	private static final Logger log = LoggerFactory.getLogger(DIExtensionProvider.class);

	private Map<Class, ValueProvider> injectionProviders = new ConcurrentHashMap<Class, ValueProvider>();

	@SuppressWarnings("unchecked")
	public Extension getExtension(Class clazz) {

		List<Injector> list = new ArrayList<Injector>();
		
		for (Field f : Reflection.getFields(clazz)) {
			for (Annotation a : f.getAnnotations()) {
				// Annotations without a registered provider are skipped. A provider that also
				// implements ValueInjectionProvider builds the whole injector for the field; any
				// other provider only supplies a value, which is wrapped in a FieldInjector.
				ValueProvider p = injectionProviders.get(a.annotationType());
				if (p != null && p instanceof ValueInjectionProvider) {
					list.add(((ValueInjectionProvider) p).getInjector(f));
				} else if (p != null) {
					list.add(new FieldInjector(f, p.getProvider(clazz, f.getType(), f.getName(), a)));
				}
			}
		}
		
		return new DIExtension(new CompositeInjector(list));
	}
	
	/**
	 * Describes one constructor parameter by its type and annotations.
	 */
	private static class Param {
		private Annotation[] annot;
		private Class type;
		private String name;
		public Annotation[] getAnnot() {
			return annot;
		}
		public void setAnnot(Annotation[] annot) {
			this.annot = annot;
		}
		public Class getType() {
			return type;
		}
		public void setType(Class type) {
			this.type = type;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String toString() {
			return type.getName() + " " + name;
		}
		
	}
	

	private class ConstrParamProvider implements Provider<Object[]> {

		/**
		 * Holds one value provider per parameter, in parameter order, so index i of the array
		 * fills parameter i.
		 */
		private List<Provider> list = new ArrayList<Provider>();

		@SuppressWarnings("unchecked")
		private ConstrParamProvider(Class service, List<Param> params) {

			for (Param p : params) {
				// Only a parameter's first annotation is used; a parameter with no annotation is
				// resolved as if marked @In, with a null annotation.
				Class annot = p.getAnnot().length == 0 ? In.class : p.getAnnot()[0].annotationType();
				Annotation a = p.getAnnot().length == 0 ? null : p.getAnnot()[0];
				// If no provider is registered for that annotation, provider is null and the next line
				// throws NullPointerException.
				ValueProvider provider = injectionProviders.get(annot);
				// Constructor parameter names are not read, so an empty string is passed as the
				// name.
				list.add(provider.getProvider(service, p.getType(), "", a));
			}

		}

		@Override
		public Object[] get() {

			// Each call asks every provider again, so each construction gets freshly fetched
			// arguments.
			Object[] args = new Object[list.size()];
			
			for (int i = 0; i < args.length; i++) {
				args[i] = list.get(i).get();
			}

			return args;
		}

	}

	@SuppressWarnings("unchecked")
	public Provider<Object[]> getConstructorParams(Class service) {

		List<Constructor> list = Reflection.getConstructors(service);
		if (list.isEmpty()) {
			return Provider.NULL;
		}

		// Any no-argument constructor means no arguments are supplied.
		for (Constructor constr : list) {
			if (constr.getParameterTypes().length == 0) {
				return Provider.NULL;
			}
		}

		// Only the first constructor in the list is used, because the loop returns on its first
		// pass.
		for (Constructor constr : Reflection.getConstructors(service)) {
			List<Param> params = new ArrayList<Param>();
			for (int i = 0; i < constr.getParameterTypes().length; i++) {
				Param p = new Param();
				p.setType(constr.getParameterTypes()[i]);
				p.setAnnot(constr.getParameterAnnotations()[i]);
				params.add(p);
			}
			return new ConstrParamProvider(service, params);
		}

		return Provider.NULL;
	}

	public static class DIExtension implements Extension {

		private Injector injector;

		public DIExtension(Injector injector) {
			this.injector = injector;
		}

		public Object extend(Object o) {
			log.trace("Injecting dependencies in {}", o);

			// Runs the combined injector on the object, then returns that same object.
			injector.inject(o);

			return o;
		}

		public void unextend(Object o) {

		}

	}

	@SuppressWarnings("unchecked")
	@Start
	public void start() {

		for (Class clazz : Kernel.instance().usesAnnotation(Provides.class)) {
			Provides provides = (Provides) clazz.getAnnotation(Provides.class);
			for (Class annot : provides.value()) {
				log.debug("Registering new injection provider {} --> {}", annot.getName(), clazz.getName());
				// A new provider instance is created for each listed annotation, so a class that
				// lists two annotations yields two separate instances.
				injectionProviders.put(annot, Reflection.create(clazz));
			}
		}

	}

}
