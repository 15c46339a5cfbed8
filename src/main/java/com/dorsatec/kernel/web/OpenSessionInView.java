/*
 * Runtime-visible marker annotation for types; OpenSessionFilter names it as the value of its
 * WebFilter.
 */
package com.dorsatec.kernel.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenSessionInView {

}
