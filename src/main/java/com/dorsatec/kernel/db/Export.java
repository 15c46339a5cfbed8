/*
 * Runtime annotation for fields with one flag that is false by default.
 */
package com.dorsatec.kernel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {
        ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Export {

    boolean value() default false;

}
