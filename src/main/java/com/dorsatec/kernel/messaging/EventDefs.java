/*
 * Container annotation that lets one type carry several event definitions, readable at runtime.
 */
package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface EventDefs {
    public EventDef[] value();
}
