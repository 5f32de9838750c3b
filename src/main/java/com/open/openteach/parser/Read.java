/*
 * Plain holder for one reading right. duration stays one unsplit string, so callers split it on
 * the bar themselves, and maxCount is 0 when never set.
 */
package com.open.openteach.parser;

/**
 * One reading right of a licence file: its type, "start|end" duration, read count and the device
 * it is bound to.
 */
public class Read {
	private String type;
	private String duration;
	private int maxCount;
	private String id;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
