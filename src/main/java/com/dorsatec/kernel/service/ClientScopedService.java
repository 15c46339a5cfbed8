/*
 * Runtime annotation for types that is itself marked Service and ShortLived, so each annotated
 * type carries both meta-annotations.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.kernel.di.ShortLived;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Service
@Target({ElementType.TYPE})
@ShortLived
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientScopedService {
}
