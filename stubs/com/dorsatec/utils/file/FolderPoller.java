/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.file;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run lists the files in a folder (as commons-io FileUtils.listFiles does, with a file filter
 * and a filter for the subfolders to descend into) and hands every file it has not handed out
 * before to each listener. Files are remembered by absolute path; a remembered file
 * that is no longer listed is forgotten.
 */
public class FolderPoller implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FolderPoller.class);

	private final File folder;
	private final IOFileFilter fileFilter;
	private final IOFileFilter dirFilter;
	private final List<FolderListener> listeners = new CopyOnWriteArrayList<FolderListener>();
	private final Set<File> processed = ConcurrentHashMap.newKeySet();

	public FolderPoller(File folder, IOFileFilter fileFilter, IOFileFilter dirFilter) {
		this.folder = folder;
		this.fileFilter = fileFilter;
		this.dirFilter = dirFilter;
	}

	@Override
	public void run() {
		if (!folder.isDirectory())
			return;
		Collection<File> files = FileUtils.listFiles(folder, fileFilter, dirFilter);
		Set<File> listed = new HashSet<File>();
		for (File file : files)
			listed.add(file.getAbsoluteFile());
		processed.retainAll(listed);
		for (File file : files) {
			// a file moved or deleted since the listing (a move retry, say) is not handed out
			if (!file.exists() || !processed.add(file.getAbsoluteFile()))
				continue;
			for (FolderListener listener : listeners) {
				try {
					listener.onFile(file);
				} catch (Exception e) {
					log.error("Failed to process " + file, e);
				}
			}
		}
	}

	public void addListener(FolderListener listener) {
		listeners.add(listener);
	}

	/** Replaces the listeners with (a copy of) these. */
	public void setListeners(List<FolderListener> listeners) {
		this.listeners.clear();
		this.listeners.addAll(listeners);
	}

	/** Marks a file as handled already, so it is not handed out. */
	public void addProcessed(File file) {
		processed.add(file.getAbsoluteFile());
	}

	/** Forgets a file, so it is handed out again if it is found. */
	public void clearProcessed(File file) {
		processed.remove(file.getAbsoluteFile());
	}

	@Override
	public String toString() {
		return "FolderPoller[" + folder + "]";
	}
}
