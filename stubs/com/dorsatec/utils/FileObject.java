/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.io.InputStream;

/** A file given as a name and a stream of its content. */
public interface FileObject {

	/** The file name, or null. */
	String getFilename();

	/** The content. */
	InputStream getStream();
}
