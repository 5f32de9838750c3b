/*
 * Plain holder for three strings. pageNo stays text, so a caller that needs a number must parse it
 * and handle values that are not numeric.
 */
package com.open.openteach.parser;

/**
 * One entry of a book map: its title, page number and content.
 */
public class BookRes {
	private String name;
	private String pageNo;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPageNo() {
		return pageNo;
	}

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
