package com.example;

import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs every entity the DAOs insert, and says every minute that it is alive. */
@Singleton
@AutoStart(priority = AutoStart.APP)
public class NoteWatcher {

	private static final Logger log = LoggerFactory.getLogger(NoteWatcher.class);

	@Observer("Entity.insert")
	public void inserted(Object entity) {
		log.info("Inserted: {}", entity);
	}

	@Schedule("${example.watch.interval?60}")
	public void alive() {
		log.info("Still watching");
	}
}
