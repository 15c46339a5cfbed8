/*
 * Runtime annotation that marks a servlet class with the URL pattern it serves and whether it
 * starts eagerly.
 */
package com.dorsatec.kernel.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebServlet {
    String value();

    boolean initOnStartup() default false;
}
