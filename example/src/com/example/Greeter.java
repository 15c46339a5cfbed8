package com.example;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;

/** The example's own service: the kernel creates it, injects it and starts it. */
@Singleton
@AutoStart(priority = AutoStart.APP)
public class Greeter {

	@In
	private Scheduler scheduler;

	@Property("example.greeting")
	private String greeting;

	@Start
	public void start() {
		System.out.println("Greeter started: greeting=" + greeting + ", scheduler=" + scheduler.getClass().getSimpleName());
	}
}
