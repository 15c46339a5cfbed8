/*
 * Memberless annotation left at default CLASS retention, so it is absent at runtime.
 */
package com.dorsatec.kernel.mail;

public @interface MailSession {
}
