package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.DbManagerStub;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support for messaging, scheduling and folders: system properties for one test, polling. */
public class Kit {

	/** Started before the services that observe messages: binds DbManagerStub as the DbManager, as a node without a database does. */
	@Service @AutoStart(priority = 1)
	public static class NoDb {
		@Start public void start() {
			Kernel.bind(DbManager.class).toSingleton(new DbManagerStub());
		}
	}

	private static final List<String> set = new ArrayList<>();

	/** Sets key, value, key, value... until stop clears them. */
	public static void props(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			System.setProperty(keyValues[i], keyValues[i + 1]);
			set.add(keyValues[i]);
		}
	}

	/** Stops the kernel and clears the properties set. */
	public static void stop() {
		Kernel.instance().stop();
		for (String key : set)
			System.clearProperty(key);
		set.clear();
	}

	/** Polls for up to 10 seconds; returns whether the condition came true. */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Utils.sleep(100);
		return condition.getAsBoolean();
	}
}
