/*
 * Maps a reflected field to the Injector that fills it.
 */
package com.dorsatec.kernel.di;

import java.lang.reflect.Field;

public interface ValueInjectionProvider {

	Injector getInjector(Field field);
}
