/*
 * Plain pair of strings with no checks; both stay null until set, so readers of a parse result
 * must allow for a missing field.
 */
package com.open.openteach.parser;

/**
 * A book's file name and title, as __meta.xml gives them.
 */
public class Book {
	private String filename;
	private String bookname;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}
}
