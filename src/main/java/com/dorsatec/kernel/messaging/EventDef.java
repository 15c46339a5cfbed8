package com.dorsatec.kernel.messaging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares an event type. Event types marked for replication are registered with the message bus.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventDef {
    public String value();
    public String description() default "";

    /**
     * When false, MessageBusImpl skips this type, so wildcard handler patterns never match it.
     */
    public boolean replicate() default true;

    public String[] properties() default {};

}
