package com.dorsatec.kernel;

import com.dorsatec.kernel.service.ServiceInterface;

/**
 * Provides a service for keeping track of tasks and providing statuses.
 */
@ServiceInterface
public interface TaskManager {

	public Task beginTask(String name);

	public void cancelTask(String id);

	public void pauseTask(String id);

	public void resumeTask(String id);

	public void pauseAll();

	public void resumeAll();

}
