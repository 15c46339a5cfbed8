/*
 * Marks a value to be injected from a configuration property and carries descriptive metadata
 * about it; it can be repeated through Properties.
 */
package com.dorsatec.kernel.di;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Repeatable(Properties.class)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	/**
	 * When empty, the field name is used as the property key.
	 */
	public String value() default "";
	public String section() default "";
	public String type() default "";
	public String label() default "";
	public String description() default "";
	public String defaultValue() default "";
	/**
	 * When true and the "secure.properties" setting is on, the property is masked in system
	 * properties after injection.
	 */
	public boolean secure() default false;
	public boolean trusted() default false;
}
