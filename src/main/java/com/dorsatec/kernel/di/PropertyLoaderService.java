/*
 * Copies key/value pairs from properties files into the JVM system properties. The main file is
 * read from the classpath first, then each visible .properties file in the working directory's
 * conf folder except the main one. Later files overwrite earlier keys, so conf files win over the
 * classpath file. Each loaded key is also appended to the system property file.loaded.properties,
 * followed by ";;".
 */
package com.dorsatec.kernel.di;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads properties from properties files. By default the file "papertrail.properties" is loaded from the classpath,
 * followed by the other ".properties" files in the "conf" directory. The main file can also be provided through the
 * system property -Dproperty.file=$path_to_properties.
 * 
 */
public class PropertyLoaderService {
	private static final Logger log = LoggerFactory.getLogger(PropertyLoaderService.class);

	public static void load() {

		File conf = new File(Utils.workingDir(), "conf");

		String main = "papertrail.properties";

		if (!Utils.isEmpty(System.getProperty("property.file"))) {
			main = System.getProperty("property.file");
		}
		// The main name is looked up as a classpath resource even when it comes from
		// property.file; a missing resource gives null, which _load skips.
		InputStream props = Utils.class.getClassLoader().getResourceAsStream(main);
		try {
			_load(props);
		} finally {
			IOUtils.closeQuietly(props);
		}

		if (conf.exists()) {
			// The order of the directory listing is not defined, so two conf files that set the
			// same key have no fixed winner.
			for (File file : conf.listFiles()) {

				// When property.file names another main file, a conf copy of the default file is
				// skipped as well.
				if (file.getName().equals("papertrail.properties") && !main.equals("papertrail.properties")) {
					continue;
				}

				// Skips the conf file named like main, for example papertrail.properties in the
				// default case.
				if (file.getName().equals(main)) {
					continue;
				}

				if (!file.getName().endsWith(".properties")) {
					continue;
				}

				if (file.isHidden()) {
					continue;
				}

				_load(file);
			}
		}

	}

	private static void _load(InputStream contents) {
		try {
			java.util.Properties props = new java.util.Properties();
			if (contents == null) {
				return;
			}
			props.load(contents);

			// Keys are joined as "a;;b;;" and added after whatever earlier loads recorded.
			String s = "";
			for (Object key : props.keySet()) {
				s += key.toString() + ";;";
				// put stores the raw value and overrides any existing system property with that
				// key.
				System.getProperties().put(key.toString(), props.get(key));
			}

			System.setProperty("file.loaded.properties", Utils.def(System.getProperty("file.loaded.properties"), "") + s);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void _load(File file) {

		if (!file.exists())
			return;

		log.info("Loading property file {}", file);
		InputStream is = null;
		try {
			is = FileUtils.open(file);
			_load(is);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
}
