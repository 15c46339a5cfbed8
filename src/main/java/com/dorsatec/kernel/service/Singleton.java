/*
 * Runtime-retained service annotation for types; eagerLoad defaults to true and clusterWide to
 * false.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Service
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Singleton {

	boolean eagerLoad() default true;

	boolean clusterWide() default false;
}
