package com.dorsatec.kernel.di;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows a method or class to be registered as a provider for annotations.
 * 
 * 
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Provides {
	// The annotation types this class supplies values for; DIExtensionProvider creates one
	// instance for each listed type at start.
	public Class<? extends Annotation>[] value();
}
