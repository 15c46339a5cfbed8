package com.dorsatec.kernel.service;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to tag a class that instantiates a service
 * and wraps an annotation. 
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceProviderExtension {
	/**
	 * Attaches to an annotation.
	 */
	Class<? extends Annotation> value();
}
