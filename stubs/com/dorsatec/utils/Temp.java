/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Temporary files in the system temp folder (java.io.tmpdir); deleting them is up to the caller. */
public class Temp {

	private Temp() {
	}

	/** Creates a new empty temp file whose name ends in "." + extension. */
	public static File file(String extension) {
		try {
			return File.createTempFile("temp", "." + extension);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Copies the stream (then closed) into a new temp file whose name ends in "." + extension. */
	public static File file(InputStream in, String extension) {
		File file = file(extension);
		try {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
		} catch (IOException e) {
			file.delete();
			throw new UncheckedIOException(e);
		}
		return file;
	}
}
