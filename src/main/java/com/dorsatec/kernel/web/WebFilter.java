/*
 * Runtime annotation for filter classes: value names marker annotations, priority defaults to 100,
 * role defaults to "core".
 */
package com.dorsatec.kernel.web;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebFilter {

	Class<? extends Annotation>[] value() default {};

	int priority() default 100;

	String role() default "core";
}
