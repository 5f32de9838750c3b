/*
 * Book row that adds catalog, reading and display data, including an in-memory thumbnail Bitmap,
 * to the shared download fields. Identity rests on bookId alone: equals and hashCode ignore every
 * other field, so lists, sets and contains checks treat rows with the same bookId as one book,
 * whatever their progress or state.
 */
package com.open.openteach.entity;

import android.graphics.Bitmap;

/**
 * A book row. Two BookInfo objects are the same book when their bookId is the same, since the
 * lists hold copies loaded from the database at different times.
 */
public class BookInfo extends DownloadInfo {
	private int id;
	private String bookId;
	private String bookName;
	private int catalogId;
	private long recentNo;
	private int readnum;
	private Bitmap thumb;
	private String author;
	private String intro;
	private int bookType;
	private String smallLogo;
	private boolean bookInfoExist;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public int getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(int catalogId) {
		this.catalogId = catalogId;
	}

	public long getRecentNo() {
		return recentNo;
	}

	public void setRecentNo(long recentNo) {
		this.recentNo = recentNo;
	}

	public int getReadnum() {
		return readnum;
	}

	public void setReadnum(int readnum) {
		this.readnum = readnum;
	}

	public Bitmap getThumb() {
		return thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public String getSmallLogo() {
		return smallLogo;
	}

	public void setSmallLogo(String smallLogo) {
		this.smallLogo = smallLogo;
	}

	public boolean isBookInfoExist() {
		return bookInfoExist;
	}

	public void setBookInfoExist(boolean bookInfoExist) {
		this.bookInfoExist = bookInfoExist;
	}

	@Override
	public boolean equals(Object o) {
		// Rows without a bookId never match, so equals-based lookups only find rows that have one.
		// An instance of a subclass with the same bookId also compares equal.
		return o instanceof BookInfo && bookId != null && bookId.equals(((BookInfo) o).bookId);
	}

	@Override
	public int hashCode() {
		// A null bookId hashes to 0. Equal rows share their bookId and therefore its hash, which
		// keeps hashCode consistent with equals.
		return bookId == null ? 0 : bookId.hashCode();
	}
}
