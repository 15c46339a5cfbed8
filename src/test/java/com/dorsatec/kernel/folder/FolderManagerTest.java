package com.dorsatec.kernel.folder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.Kit;
import com.dorsatec.kernel.schedule.Scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FolderManager polls a folder, hands new files to its listeners and moves them to Done and Error. */
public class FolderManagerTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final List<String> got = new CopyOnWriteArrayList<>();
	private File dir;
	private FolderManager manager;

	@Before
	public void start() {
		Kit.props("startup.roles", "-db");
		Kernel.instance().start("com.dorsatec.kernel.folder");
		dir = tmp.getRoot();
	}

	@After
	public void stop() {
		if (manager != null)
			manager.stop();
		Kit.stop();
	}

	/** A manager of the folder, polling it every second; it reads the failed.txt files present now. */
	private FolderManager manager() {
		manager = new FolderManager(dir, Kernel.get(Scheduler.class));
		manager.setInterval("1");
		manager.setStartDelay(0);
		return manager;
	}

	/** Writes the file with its name as content, last modified ageSeconds ago. */
	private File write(String path, long ageSeconds) throws IOException {
		File file = new File(dir, path);
		FileUtils.writeStringToFile(file, path, StandardCharsets.UTF_8);
		file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
		return file;
	}

	private boolean exists(String path) {
		return new File(dir, path).exists();
	}

	@Test
	public void handsNewFilesToListenersAndMovesThem() throws Exception {
		for (String name : asList("a.txt", "bad.txt", "skip.txt", "x.csv"))
			write(name, 0);
		manager().setInclusionFilter("*.txt");
		manager.setExclusionFilter("skip*");
		manager.addListener(file -> {
			got.add(file.getName());
			manager.move(file, file.getName().startsWith("bad") ? "Error" : "Done");
		});
		manager.start();
		assertTrue(Kit.waitFor(() -> exists("Done/a.txt") && exists("Error/bad.txt")));
		assertEquals(new HashSet<>(asList("a.txt", "bad.txt")), new HashSet<>(got));
		assertTrue(exists("skip.txt") && exists("x.csv"));

		write("a.txt", 0); // the same name again: handed out again, kept beside the first in Done
		assertTrue(Kit.waitFor(() -> exists("Done/a(1).txt")));
		assertEquals(3, got.size());
	}

	/** A listed file that is moved away before the poller reaches it is not handed out. */
	@Test
	public void skipsListedFilesMovedMeanwhile() throws Exception {
		write("a.txt", 0);
		write("b.txt", 0);
		manager().addListener(file -> {
			got.add(file.getName());
			for (File listed : dir.listFiles(File::isFile))
				manager.move(listed, "Done");
		});
		manager.start();
		assertTrue(Kit.waitFor(() -> exists("Done/a.txt") && exists("Done/b.txt")));
		Thread.sleep(300);
		assertEquals(1, got.size());
	}

	/** Old files in Done are purged, old errors come back to be handled again, and a move listed as failed is retried. */
	@Test
	public void purgesRetriesErrorsAndFailedMoves() throws Exception {
		write("Done/old.txt", 7200);
		write("Done/new.txt", 10);
		write("Error/olderr.txt", 7200);
		write("Error/newerr.txt", 10);
		write("stuck.txt", 10);
		FileUtils.writeStringToFile(new File(dir, "Done/failed.txt"), "stuck.txt\n", StandardCharsets.UTF_8);
		manager().setPurgeAge(3600L);
		manager.setRetryAge(3600L);
		manager.addListener(file -> got.add(file.getName()));
		manager.start();
		assertTrue(Kit.waitFor(() -> !exists("Done/old.txt") && exists("Done/stuck.txt") && got.contains("olderr.txt")));
		assertTrue(exists("Done/new.txt") && exists("Error/newerr.txt") && !exists("Done/failed.txt"));
		assertEquals(asList("olderr.txt"), got);
	}

	/** The retry keeps Error's list of failed moves, and a file waits while a newer one holds its name. */
	@Test
	public void retryKeepsFailedListAndNewerFiles() throws Exception {
		write("Error/failed.txt", 7200);
		write("Error/a.txt", 7200);
		write("Error/b.txt", 7200);
		FileUtils.writeStringToFile(new File(dir, "a.txt"), "newer", StandardCharsets.UTF_8);
		new FileRetryer(new File(dir, "Error"), dir, 3600).run();
		assertTrue(exists("Error/failed.txt") && !exists("failed.txt"));
		assertTrue(exists("b.txt") && exists("Error/a.txt"));
		assertEquals("newer", FileUtils.readFileToString(new File(dir, "a.txt"), StandardCharsets.UTF_8));
	}
}
