package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When set on a MessageListener's newMessage method it will <b>not</b> pass
 * the wrapped Message to the implementation but instead will pass the
 * value consumed by the listener.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Unwrap
{
 
}
