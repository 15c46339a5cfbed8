package com.dorsatec.kernel.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injects the service of the field's (or parameter's) type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface In {
	/**
	 * When true, a missing service injects null instead of failing.
	 */
	public boolean nullable() default false;
}
