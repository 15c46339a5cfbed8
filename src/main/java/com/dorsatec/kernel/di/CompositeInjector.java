/*
 * Applies a list of injectors to one object, in list order, for both inject and uninject.
 */
package com.dorsatec.kernel.di;

import java.util.List;

public class CompositeInjector implements Injector {

	private List<Injector> list;

	public CompositeInjector(List<Injector> list) {
		// Keeps the given list itself, so later changes to it show up in both loops.
		this.list = list;
	}

	@Override
	public void inject(Object o) {

		for (Injector i : list) {
			i.inject(o);
		}
	}

	@Override
	public void uninject(Object o) {
		for (Injector i : list) {
			i.uninject(o);
		}
	}

}
