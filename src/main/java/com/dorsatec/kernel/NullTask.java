/*
 * A Task that only logs. The named constructor logs the start, and success and failure log with
 * that name. Every other method does nothing or returns a fixed empty value.
 */
package com.dorsatec.kernel;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullTask implements Task {

	/**
	 * Used only in log lines; getName still returns null.
	 */
	private String name = "";

	public NullTask(String name) {
		this.name = name;
		log.info("[{}] Start", name);
	}

	/**
	 * Unnamed tasks log no start line and show an empty name in later lines.
	 */
	public NullTask() {
		// empty implementation
	}

	private static final Logger log = LoggerFactory.getLogger(NullTask.class);

	@Override
	public void status(int percentage, String status) {
		// empty implementation
	}

	@Override
	public void success(String status) {
		log.info("[{}] Success: {}", name, status);
	}

	@Override
	public void failure(String status) {
		log.error("[{}] Failure: {}", name, status);
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setName(String name) {
		// empty implementation
	}

	@Override
	public Date getStart() {
		return null;
	}

	@Override
	public Date getEnd() {
		return null;
	}

	@Override
	public String getDuration() {
		return null;
	}

	@Override
	public int getPercentage() {
		return 0;
	}

	@Override
	public String getStatus() {
		return "";
	}

	@Override
	public String getState() {
		return "";
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public boolean isFailed() {
		return false;
	}
}
