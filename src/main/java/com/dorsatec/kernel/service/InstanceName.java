/*
 * Runtime-visible marker annotation with no members, allowed on methods only.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface InstanceName {
}
