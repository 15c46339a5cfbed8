/*
 * A class-level annotation that gives the default sort column and direction for a DAO's list and
 * query methods. by defaults to "name" and dir to "ASC", and both values are concatenated into
 * query text.
 */
package com.dorsatec.kernel.db.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    String by() default "name";
    String dir() default "ASC";
}
