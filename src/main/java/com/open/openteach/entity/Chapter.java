/*
 * Audio chapter row: the shared download fields plus chapterId, name, the owning book's bookId, a
 * row id and an exists flag. Unlike BookInfo it keeps Object identity, so two copies of the same
 * chapter are not equal.
 */
package com.open.openteach.entity;

/**
 * One audio chapter of a listening book.
 */
public class Chapter extends DownloadInfo {
	private int id;
	private String chapterId;
	private String chapterName;
	private String bookId;
	private boolean chapterInfoExist;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public boolean isChapterInfoExist() {
		return chapterInfoExist;
	}

	public void setChapterInfoExist(boolean chapterInfoExist) {
		this.chapterInfoExist = chapterInfoExist;
	}
}
