/*
 * Memberless annotation with default CLASS retention, invisible to runtime reflection.
 */
package com.dorsatec.kernel.marshal;

public @interface Include {
}
