/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.io.File;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Each run deletes the files in a folder and its subfolders that are older than a given age. */
public class FolderPurger implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FolderPurger.class);

	private final File folder;
	private final long age;

	/** @param age in seconds, measured from the file's last modification */
	public FolderPurger(File folder, long age) {
		this.folder = folder;
		this.age = age;
	}

	@Override
	public void run() {
		if (!folder.isDirectory())
			return;
		long cutoff = System.currentTimeMillis() - age * 1000;
		for (File file : FileUtils.listFiles(folder, new AgeFileFilter(cutoff), TrueFileFilter.INSTANCE)) {
			log.debug("Purging {}", file);
			if (!file.delete())
				log.warn("Could not delete {}", file);
		}
	}

	@Override
	public String toString() {
		return "FolderPurger[" + folder + "]";
	}
}
