/*
 * Method marker that PropertyMappingService passes to Reflection.invokeMethod for each object
 * updated by a property change.
 */
package com.dorsatec.kernel.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyChanged {
}
