/*
 * Runtime-retained marker annotation with no members and no declared target restriction.
 */
package com.dorsatec.kernel.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface BypassExtensions {
}
