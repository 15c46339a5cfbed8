/*
 * Runtime annotation for types with four flags, value, insert, update and delete, each true unless
 * set otherwise.
 */
package com.dorsatec.kernel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value= { ElementType.TYPE })
@Retention(value= RetentionPolicy.RUNTIME)
public @interface DisableReplication {

	boolean value() default true;

	boolean insert() default true;
	
	boolean update() default true;
	
	boolean delete() default true;

}
