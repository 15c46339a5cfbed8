package com.dorsatec.kernel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marked class is resolver for given class {@link Resolver}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResolverFor {
    /**
     * One resolver can serve several target classes.
     */
    Class[] value();
}
