/*
 * Contract for reporting a task's progress, outcome and timing; NullTask implements it with
 * logging only and fixed return values.
 */
package com.dorsatec.kernel;

import java.util.Date;

/**
 * Provide info on a task.
 */
public interface Task {

	public void status(int percentage, String status);

	public void success(String status);

	public void failure(String status);

	String getName();

	void setName(String name);

	Date getStart();

	Date getEnd();

	String getDuration();

	int getPercentage();

	String getStatus();

	String getState();

	String getId();

	boolean isFailed();

}
