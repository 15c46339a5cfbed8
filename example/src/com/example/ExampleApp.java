package com.example;

import com.dorsatec.kernel.Kernel;

/** Starts the kernel on the example's package with the web server and the database; Ctrl-C stops it. */
public class ExampleApp {

	public static void main(String[] args) {
		Kernel.instance().start("com.example,com.dorsatec.kernel.web,com.dorsatec.kernel.db");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> Kernel.instance().stop()));
	}
}
