package com.dorsatec.kernel.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation is used to tag a class as a Service extension, providing a
 * hook in the service lifecycle.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceExtension {
}
