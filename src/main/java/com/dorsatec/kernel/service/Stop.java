/*
 * Method-level marker annotation that is kept at runtime for lookup through reflection.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Stop {
}
