/*
 * Runtime annotation on a type that names the filter type string under which SqlFilterFactory
 * registers the annotated class.
 */
package com.dorsatec.kernel.db.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FilterFor {
    /**
     * Compared with the JSON "type" key; it replaces a built-in entry that has the same name.
     */
    public String value();
}
