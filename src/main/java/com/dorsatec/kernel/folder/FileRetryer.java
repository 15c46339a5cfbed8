package com.dorsatec.kernel.folder;

import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRetryer implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FileRetryer.class);

	private final File from, to;
	private final long age;

	FileRetryer(File from, File to, long age) {
		this.from = from;
		this.to = to;
		this.age = age;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		// Age is in seconds and epoch in milliseconds, so an age of 3600 gives a cutoff one hour
		// back.
		long cutoff = DateUtils.epoch() - age * 1000;

		if (!from.exists())
			return;

		// Searches every subfolder for files older than the cutoff, except the failed.txt lists of
		// moves still to retry.
		Collection<File> files = FileUtils.listFiles(from, new AndFileFilter(new AgeFileFilter(cutoff),
				new NotFileFilter(new NameFileFilter("failed.txt"))), TrueFileFilter.INSTANCE);
		for (File file : files) {
			File target = new File(to, file.getName());
			log.debug("Moving {} to {}", file, to);
			// The rename result is ignored, so a file that fails to move, or whose name is taken
			// in the folder, is tried again on the next run.
			if (!target.exists())
				file.renameTo(target);
		}

	}

}
