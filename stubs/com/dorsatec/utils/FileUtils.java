/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * File helpers over commons-io FileUtils. Text files are read and written as UTF-8. I/O errors are
 * thrown as UncheckedIOException, except by writeLines.
 */
public class FileUtils {

	private FileUtils() {
	}

	/** The files under directory that pass fileFilter, descending into the subfolders that pass dirFilter. */
	public static Collection<File> listFiles(File directory, IOFileFilter fileFilter, IOFileFilter dirFilter) {
		return org.apache.commons.io.FileUtils.listFiles(directory, fileFilter, dirFilter);
	}

	/** Every file named name under root, at any depth; empty when root is not a directory. */
	public static List<File> find(File root, String name) {
		if (!root.isDirectory())
			return new ArrayList<File>();
		return new ArrayList<File>(listFiles(root, new NameFileFilter(name), TrueFileFilter.INSTANCE));
	}

	/** The lines of a text file. */
	public static List<String> readLines(File file) {
		try {
			return org.apache.commons.io.FileUtils.readLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the lines (their toString) to file, replacing its content. */
	public static void writeLines(File file, Collection lines) throws IOException {
		org.apache.commons.io.FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), lines);
	}

	/** Appends one line to file, creating the file (and its folders) if needed. */
	public static void append(String line, File file) {
		try {
			org.apache.commons.io.FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), Collections.singleton(line), true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Deletes everything inside directory, keeping the directory. */
	public static void cleanDirectory(File directory) {
		try {
			org.apache.commons.io.FileUtils.cleanDirectory(directory);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Opens a file for reading. */
	public static InputStream open(File file) {
		try {
			return org.apache.commons.io.FileUtils.openInputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A size in whole units, e.g. "1 GB" for 1.5 GB (commons-io byteCountToDisplaySize). */
	public static String byteCountToDisplaySize(long size) {
		return org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
	}

	/** A size with one decimal, e.g. "512 B", "1.5 KB", "2.3 GB". */
	public static String formatBytes(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
		double size = bytes;
		int unit = -1;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format("%.1f %s", size, units[unit]);
	}

	/** The name with a counter before its extension: ("a.txt", 1) gives "a(1).txt", ("a", 2) gives "a(2)". */
	public static String duplicateFilename(String filename, int count) {
		String extension = FilenameUtils.getExtension(filename);
		String base = FilenameUtils.removeExtension(filename);
		return base + "(" + count + ")" + (extension.isEmpty() ? "" : "." + extension);
	}
}
