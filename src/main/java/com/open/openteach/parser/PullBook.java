/*
 * Parses an XML file at the given path into a list of Book objects with an XmlPull parser. Each
 * main tag creates a Book holding its src attribute as file name and appends it; a following
 * Book_info tag sets that Book's name. Every event is also printed to standard output.
 */
package com.open.openteach.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullBook {
	public static ArrayList<Book>findAll(String filenameXML)throws Exception{
	ArrayList<Book> list = null;
	Book book = null;
	File f = new File(filenameXML);
	InputStream in=new FileInputStream(f) ;
	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	XmlPullParser p = factory.newPullParser();
	p.setInput(in,"UTF-8");
	
	int eventType = p.getEventType();
	while(eventType!=XmlPullParser.END_DOCUMENT){
		
		
	switch(eventType){
	case XmlPullParser.START_DOCUMENT:
		// The first event, read before any next() call, is START_DOCUMENT, which is where the list
		// is created.
		list = new ArrayList<Book>();
		System.out.println("Start document");
		break;
		
	case XmlPullParser.START_TAG:
		// Book_info only names a Book that already exists, so a main tag must come before it. That
		// Book is already in the list.
		if(p.getName().equals("Book_info")){
			book.setBookname(p.getAttributeValue(null, "book_name"));
			System.out.println(p.getAttributeValue(null, "book_name"));
			if(!list.contains(book))
				list.add(book);
		}
		if(p.getName().equals("main")){
			book = new Book();
			book.setFilename(p.getAttributeValue(null, "src"));
			System.out.println(p.getAttributeValue(null, "src"));
			list.add(book);
		}
			
		
		
		System.out.println("Start tag "+p.getName());
		
		break;
	case XmlPullParser.END_TAG:
		System.out.println("End tag "+p.getName());
		break;
		
	case XmlPullParser.TEXT:
		System.out.println("Text "+p.getText());
		
		break;
	}
	eventType = p.next();
	
	// Prints the current Book after every event, so the same Book appears many times.
	System.out.println(book);
	}
	in.close();
	return list;
	}
	

}
