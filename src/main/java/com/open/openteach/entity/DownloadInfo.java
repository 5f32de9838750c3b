/*
 * Mutable base for what the download code tracks about a queued book or chapter; BookInfo and
 * Chapter extend it, so one queue can hold both. It only stores values: nothing here keeps
 * downloadSize within fileSize or derives progress from the sizes.
 */
package com.open.openteach.entity;

/**
 * What every queued download carries: its queue tag, progress and state, sizes, target file and
 * the server path it is fetched from.
 */
public class DownloadInfo {
	private String tag;
	/**
	 * Stored as given and never computed from downloadSize and fileSize, so a caller that changes
	 * the sizes must update it too.
	 */
	private int progress;
	/**
	 * A bare int code with no range check; its meaning is set by the code that writes and reads
	 * it.
	 */
	private int downloadState;
	private long fileSize;
	private long downloadSize;
	private String filePath;
	private String requestServerPath;
	private String cookieInfo;
	private boolean fileExist;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getRequestServerPath() {
		return requestServerPath;
	}

	public void setRequestServerPath(String requestServerPath) {
		this.requestServerPath = requestServerPath;
	}

	public String getCookieInfo() {
		return cookieInfo;
	}

	public void setCookieInfo(String cookieInfo) {
		this.cookieInfo = cookieInfo;
	}

	public boolean isFileExist() {
		return fileExist;
	}

	public void setFileExist(boolean fileExist) {
		this.fileExist = fileExist;
	}
}
