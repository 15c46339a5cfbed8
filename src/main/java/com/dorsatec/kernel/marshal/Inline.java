/*
 * Field or method annotation read at runtime; its value defaults to true, so a bare @Inline means
 * true.
 */
package com.dorsatec.kernel.marshal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Inline {

	boolean value() default true;
}
