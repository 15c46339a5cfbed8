package com.dorsatec.kernel.service;

/**
 * This annotation is used to tag a class as a Service extension, providing a
 * hook in the service lifecycle.
 */

public @interface ServiceExtension {
}
