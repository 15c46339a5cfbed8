package com.example;

import com.dorsatec.kernel.Kernel;

/** Starts the kernel on the example's package, then stops it. */
public class ExampleApp {

	public static void main(String[] args) {
		Kernel.instance().start("com.example");
		Kernel.instance().stop();
	}
}
