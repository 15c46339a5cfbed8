/*
 * Marks a class as the custom DAO for the entity class given in value; DaoManager collects these
 * classes when it starts.
 */
package com.dorsatec.kernel.db.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DaoFor {
    Class value();
}
