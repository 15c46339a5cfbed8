/*
 * Runtime-visible annotation for types or other annotations, carrying a role list (default "core")
 * and an integer priority (default 100), with constants 0, 10 and 20.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE , ElementType.ANNOTATION_TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AutoStart {
    int APP = 10;
    int USER = 20;
    int BOOTSTRAP = 0 ;
    String[] role() default {"core"} ;
    int priority() default 100 ;
}
