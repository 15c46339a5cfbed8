/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.io.Serializable;

/** Something with an id, such as an entity. */
public interface Identifiable extends Serializable {

	Serializable getId();
}
