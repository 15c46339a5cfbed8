/*
 * Runtime annotation for types that holds an array of names; the value has no default, so it must
 * always be given.
 */
package com.dorsatec.kernel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Example Usage:
 * 
 * @Entity
 * @ExternalTable({"server","database","table"})
 * public class RemoteTable { ... } 
 * 
 */
@Target(value= {
        ElementType.TYPE })
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ExternalTable {
	String[] value();
}
