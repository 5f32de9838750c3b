/*
 * A SAX handler that fills one BookInfo from a book-info XML response and stores the numeric value
 * element as the return code. startElement remembers the current tag, characters routes its text
 * to the matching field, and endElement clears the tag. Callers read the result with getInfos once
 * parsing ends.
 */
package com.open.openteach;

import com.open.openteach.entity.BookInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ViewBookInfoSaxHandler extends SaxHandler {
	private String tagElement = null;
	private BookInfo bookInfo;

	public ViewBookInfoSaxHandler() {
		bookInfo = new BookInfo();
	}
	
	public BookInfo getInfos() {
		return bookInfo;
	}
	
	@Override
	public void startDocument() throws SAXException {	
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tagElement = localName;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Clearing the tag makes characters ignore text outside an element, such as whitespace
		// between tags.
		tagElement = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tagElement != null) {
			if (tagElement.equals("value")) {
				// The text must be a plain integer, since Integer.parseInt throws
				// NumberFormatException otherwise.
				returnCode = Integer.parseInt(String.copyValueOf(ch, start,
						length));
			}else if(tagElement.equals("bookInfo")){
				if(bookInfo == null){
					bookInfo = new BookInfo();
				}
			}else if(tagElement.equals("bookId")){
				if(bookInfo != null){
					// SAX may deliver one element's text across several calls, so the current
					// value is passed to joined along with the new chunk.
					bookInfo.setBookId(joined(bookInfo.getBookId(), ch, start, length));
				}				
			}else if(tagElement.equals("bookName")){
				if(bookInfo != null){
					bookInfo.setBookName(joined(bookInfo.getBookName(), ch, start, length));
				}				
			}else if(tagElement.equals("authorName")){
				if(bookInfo != null){
					bookInfo.setAuthor(joined(bookInfo.getAuthor(), ch, start, length));
				}				
			}else if(tagElement.equals("smallLogo")){
				if(bookInfo != null){
					bookInfo.setSmallLogo(joined(bookInfo.getSmallLogo(), ch, start, length));
				}				
			}else if(tagElement.equals("bookCatalog")){
			}
		}
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
	}
}
