/*
 * Holds one object; Gson uses EntityAdapter for the Entity type.
 */
package com.dorsatec.kernel.serialize;

public class Entity {

	public Object object;


	public Entity(Object object) {
		this.object = object;
	}
	
	@Override
	public String toString() {
		return object.toString();
	}
}
