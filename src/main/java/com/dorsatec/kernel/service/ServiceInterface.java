/*
 * Marks an interface or superclass whose name becomes a service's registry key.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceInterface {
	
}
