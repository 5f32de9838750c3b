package com.open.openteach.entity;

/**
 * Book catalog entry. The Category-named accessors read and write the catalog id and name.
 */
public class Catalog {
	private int catalogId;
	private String catalogName;
	private int bookType;
	
    public Catalog (){
    	
    }
    
	public Catalog(int catalogId, String categoryName,int bookType) {
		this.catalogId = catalogId;
		this.catalogName = categoryName;
		this.setBookType(bookType);
	}

	public void setCategoryId(int catalogId) {
		this.catalogId = catalogId;
	}

	public int getCategoryId() {
		return catalogId;
	}

	public void setCategoryName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getCategoryName() {
		return catalogName;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}
	
	/**
	 * Returns the name, so the object can be listed directly by adapters that display toString.
	 */
	@Override
	public String toString() {
		return catalogName;
	}
}
