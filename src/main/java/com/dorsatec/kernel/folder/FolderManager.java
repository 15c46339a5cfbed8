/*
 * Watches one folder and moves its files into named subfolders. start turns the filter settings
 * into a scheduled FolderPoller, plus an optional purge of Done, an optional job returning files
 * from Error to the folder, and the MoveManager retry pass. A failed move is recorded by name in a
 * failed.txt inside its target subfolder and retried by MoveManager.run. Setters only count if
 * called before start, and clear and move need the poller that start creates.
 */
package com.dorsatec.kernel.folder;

import com.dorsatec.kernel.Controllable;
import com.dorsatec.kernel.schedule.ScheduledJob;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.FolderPurger;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.file.FolderListener;
import com.dorsatec.utils.file.FolderPoller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderManager implements Controllable {

	private static final Logger log = LoggerFactory.getLogger(FolderManager.class);
	private final File folder;
	private Scheduler scheduler;
	private final List<FolderListener> listeners = new ArrayList<FolderListener>();
	private String interval = "1000";
	/**
	 * Read from the start.delay property, default 60; the purge job waits three times this, 180 by
	 * default.
	 */
	private int startDelay = Utils.prop(60, "start.delay");
	private int purgeInterval = 3600;
	/**
	 * When null, start schedules no purge job; retryAge likewise controls the retry job.
	 */
	private Long purgeAge;
	private Long retryAge;
	private boolean recursive;
	private String exclusionFilter;
	private String inclusionFilter;
	private FolderPoller poller;
	private MoveManager moveManager;
	private ScheduledJob pollerJob;
	private ScheduledJob purgerJob;
	private ScheduledJob retryJob;
	private ScheduledJob moveJob;

	public FolderManager(File folder, Scheduler scheduler) {
		this.folder = folder;
		this.scheduler = scheduler;
		moveManager = new MoveManager(folder);
	}

	public void start() {
		log.debug("Watching {} every {} {}", new String[]{folder.getPath(), interval, scheduler.getTimeUnit().name().toLowerCase()});
		IOFileFilter fileFilter;
		// Recursive polling descends into every subfolder except Done and Error, where files are
		// moved; otherwise FalseFileFilter keeps the poller in the top folder.
		if (recursive)
			fileFilter = new NotFileFilter(new OrFileFilter(new NameFileFilter("Done"), new NameFileFilter("Error")));
		else
			fileFilter = FalseFileFilter.INSTANCE;
		List<IOFileFilter> filters = new ArrayList<IOFileFilter>();
		// Every exclusion pattern, split on comma or semicolon, must not match (ignoring case);
		// "*.tmp;*.bak" rejects report.tmp. TrueFileFilter keeps the AND list non-empty when there
		// are none.
		if (!Utils.isEmpty(exclusionFilter)) {
			for (String exclude : Utils.split(exclusionFilter, ",", ";")) {
				filters.add(new NotFileFilter(new WildcardFileFilter(exclude.trim(), IOCase.INSENSITIVE)));
			}
		} else
			filters.add(TrueFileFilter.INSTANCE);
		List<IOFileFilter> inclusive = new ArrayList<IOFileFilter>();
		// Inclusion patterns are ORed, so matching any one is enough; with none given, no
		// inclusion filter is added.
		for (String include : Utils.split(inclusionFilter, ",", ";")) {
			inclusive.add(new WildcardFileFilter(include.trim(), IOCase.INSENSITIVE));
		}
		if (!inclusive.isEmpty())
			filters.add(new OrFileFilter(inclusive));
		this.poller = new FolderPoller(folder, new AndFileFilter(filters), fileFilter);
		poller.setListeners(listeners);
		// Files still listed in failed.txt files are marked processed so the poller does not hand
		// them out again while their move is pending.
		for (File file : moveManager.getExistingFailed()) {
			log.debug("Not processing failed move: {}", file);
			poller.addProcessed(file);
		}
		pollerJob = scheduler.schedule(poller, interval, startDelay);
		if (purgeAge != null) {
			FolderPurger purger = new FolderPurger(new File(folder, "Done"), purgeAge);
			purgerJob = scheduler.schedule(purger, purgeInterval, startDelay * 3);
		}
		if (retryAge != null) {
			FileRetryer retryer = new FileRetryer(new File(folder, "Error"), folder, retryAge);
			// Runs every retryAge, capped at 3600: 600 gives 600, 7200 gives 3600.
			retryJob = scheduler.schedule(retryer, Math.min(3600, retryAge), startDelay);
		}
		// Retries failed moves at the folder.manager.move.retry.interval property, default 600,
		// starting without delay.
		moveJob = scheduler.schedule(moveManager, Utils.prop(600, "folder.manager.move.retry.interval"), 0);
	}

	/**
	 * Each job is null-checked because purge and retry may never be scheduled, and none are before
	 * start.
	 */
	public void stop() {
		if (pollerJob != null)
			pollerJob.stop();
		if (purgerJob != null)
			purgerJob.stop();
		if (retryJob != null)
			retryJob.stop();
		if (moveJob != null)
			moveJob.stop();
	}

	/**
	 * Before start, listeners are collected and handed to the poller when it is built; afterwards
	 * they go straight to it.
	 */
	public void addListener(FolderListener listener) {
		if (poller == null)
			listeners.add(listener);
		else
			poller.addListener(listener);
	}

	/**
	 * A successful move clears the poller's processed mark, so this needs start to have run.
	 */
	public void move(File file, String folderName) {
		moveManager.move(file, folderName);
	}

	public String getInclusionFilter() {
		return inclusionFilter;
	}

	public void setInclusionFilter(String inclusionFilter) {
		this.inclusionFilter = inclusionFilter;
	}

	public Long getPurgeAge() {
		return purgeAge;
	}

	public void setPurgeAge(Long purgeAge) {
		this.purgeAge = purgeAge;
	}

	public String getExclusionFilter() {
		return exclusionFilter;
	}

	public void setExclusionFilter(String exclusionFilter) {
		this.exclusionFilter = exclusionFilter;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public int getStartDelay() {
		return startDelay;
	}

	public void setStartDelay(int startDelay) {
		this.startDelay = startDelay;
	}

	public int getPurgeInterval() {
		return purgeInterval;
	}

	public void setPurgeInterval(int purgeInterval) {
		this.purgeInterval = purgeInterval;
	}

	public void clear(File file) {
		poller.clearProcessed(file);
	}

	public Long getRetryAge() {
		return retryAge;
	}

	public void setRetryAge(Long retryAge) {
		this.retryAge = retryAge;
	}

	class MoveManager implements Runnable {

		/**
		 * Holds failed.txt files; each sits in a move's target subfolder and lists names of files
		 * in that subfolder's parent.
		 */
		private Set<File> failedList = Collections.synchronizedSet(new HashSet<File>());
		/**
		 * Serialises appends in move with the retry pass in run, so a failed.txt is not rewritten
		 * while a name is being added.
		 */
		private Object lock = new Object();
		private File root;

		public void addFailed(File file) {
			failedList.add(file);
		}

		public MoveManager(File root) {
			this.root = root;
			failedList.addAll(FileUtils.find(root, "failed.txt"));
		}

		public String toString() {
			return "MoveManager[" + root + "]";
		}

		public List<File> getExistingFailed() {
			List<File> list = new ArrayList<File>();
			for (File failed : failedList) {
				// Names are relative to the grandparent: in/Done/failed.txt listing a.xml yields
				// in/a.xml.
				File dir = failed.getParentFile().getParentFile();
				if (failed.exists())
					for (Object name : FileUtils.readLines(failed)) {
						list.add(new File(dir, name.toString()));
					}
			}
			return list;
		}

		private class Move {
			private File file;
			private String dir;

			private Move(File file, String dir) {
				this.file = file;
				this.dir = dir;
			}
		}

		private void move(File file, String dir) {
			if (!_move(file, dir)) {
				log.debug("Failed to move {} adding it to failed.txt to be retried", file);
				synchronized (lock) {
					// Moving /data/x.csv to Done appends x.csv to /data/Done/failed.txt.
					File failed = new File(file.getParentFile() + File.separator + dir + File.separator + "failed.txt");
					failedList.add(failed);
					FileUtils.append(file.getName(), failed);
				}
			} else
				poller.clearProcessed(file);
		}

		public void run() {
			synchronized (lock) {
				try {
					Iterator<File> iter = failedList.iterator();
					while (iter.hasNext()) {
						File failed = iter.next();
						String toDir = failed.getParentFile().getName();
						File fromDir = failed.getParentFile().getParentFile();
						List<String> list = FileUtils.readLines(failed);
						List<String> moved = new ArrayList<String>();
						for (String fileName : list) {
							File file = new File(fromDir, fileName);
							// A file that has vanished counts as moved, so its name is dropped.
							if (!file.exists()) {
								log.trace("Failed file deleted: {}", file);
								poller.clearProcessed(file);
								moved.add(fileName);
								continue;
							}
							if (_move(file, toDir)) {
								log.trace("Move retry succeeded: {}", file);
								poller.clearProcessed(file);
								moved.add(fileName);
							}
						}
						// All names done deletes the list and drops it from the set; some done
						// rewrites it with the rest; none leaves it unchanged.
						if (moved.size() == list.size()) {
							failed.delete();
							iter.remove();
						} else if (!moved.isEmpty()) {
							failed.delete();
							FileUtils.writeLines(failed, CollectionUtils.subtract(list, moved));
						}
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		private boolean _move(File file, String dir) {
			File original = new File(file.getAbsolutePath());

			File toDir = new File(file.getParentFile(), dir);
			toDir.mkdirs();
			File to = new File(toDir, file.getName());
			int count = 1;
			// pick a free name in the target folder
			while (to.exists()) {
				// Counts rise from 1 until FileUtils.duplicateFilename yields a name not yet in
				// the target folder.
				to = new File(toDir, FileUtils.duplicateFilename(file.getName(), count++));
			}
			log.debug("Moving: {} to {}", file, to);
			original.renameTo(to);
			// Success is judged by the source no longer existing, not by renameTo's return value.
			return !file.exists();
		}
	}

}
