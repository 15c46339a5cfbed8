package com.dorsatec.kernel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Annotation on type which wants to imply replication between nodes
 */
public @interface Replicate {
    /**
     * Every flag defaults to true, so the bare annotation enables insert, update and delete.
     */
    boolean value() default true;

    boolean insert() default true;

    boolean update() default true;

    boolean delete() default true;

}
