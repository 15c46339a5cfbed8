/*
 * Annotation for types or methods, retained at runtime and declaring no attributes.
 */
package com.dorsatec.kernel.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)

public @interface Transactional {

}
