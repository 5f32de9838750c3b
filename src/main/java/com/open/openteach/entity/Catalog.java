/*
 * Plain mutable record of a catalog's id, name and book type; string conversion yields just the
 * name, e.g. a catalog named "Math" prints as Math.
 */
package com.open.openteach.entity;

/**
 * Book catalog entry.
 */
public class Catalog {
	private int catalogId;
	private String catalogName;
	private int bookType;
	
    /**
     * Leaves id and type at 0 and the name null until the setters run.
     */
    public Catalog (){
    	
    }
    
	public Catalog(int catalogId, String catalogName,int bookType) {
		this.catalogId = catalogId;
		this.catalogName = catalogName;
		this.setBookType(bookType);
	}

	public void setCatalogId(int catalogId) {
		this.catalogId = catalogId;
	}

	public int getCatalogId() {
		return catalogId;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}
	
	@Override
	public String toString() {
		return catalogName;
	}
}
