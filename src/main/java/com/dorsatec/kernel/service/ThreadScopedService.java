/*
 * Type-level service annotation with no attributes, retained at runtime so reflection can read it.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Service
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

public @interface ThreadScopedService {

}
