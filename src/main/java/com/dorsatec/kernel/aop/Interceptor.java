/*
 * Runtime-retained annotation for types, whose value names the annotation class it handles.
 */
package com.dorsatec.kernel.aop;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Interceptor {

	public Class<? extends Annotation> value();
	
}
