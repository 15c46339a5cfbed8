package com.dorsatec.kernel;

public class NullTaskManager implements TaskManager {

	public Task beginTask(String name) {
		return new NullTask(name);
	}

	public void cancelTask(String id) {
		// empty implementation
	}

	public void pauseTask(String id) {
		// empty implementation
	}

	public void resumeTask(String id) {
		// empty implementation
	}

	public void pauseAll() {
		// empty implementation
	}

	public void resumeAll() {
		// empty implementation
	}
}
