/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.file;

import java.io.File;

/** Receives the new files a FolderPoller finds. */
public interface FolderListener {

	/**
	 * Handles one new file. The poller hands each file out once; it is handed out again only after
	 * FolderPoller.clearProcessed (for example once it was moved away and a file of that name
	 * turns up again). A thrown exception is logged and the file stays processed.
	 */
	void onFile(File file) throws Exception;
}
