/*
 * Container annotation that holds repeated @Property annotations on one element.
 */
package com.dorsatec.kernel.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Properties {

	public Property[] value();
}
