package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark listener methods. Should listen for all EventDef listed in value.
 *
 */
@Target({ElementType.METHOD,ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Observer {
    // Event names this method listens for.
    public String[] value();
    // By default an observer is asynchronous, non-persistent and unwrapped.
    public boolean unwrap() default true;
    public boolean persistent() default false;
    public boolean async() default true;
    public String failoverQueue() default "";
}
