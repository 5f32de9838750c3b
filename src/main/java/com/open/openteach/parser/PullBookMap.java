/*
 * Reads a file of direntry elements into BookRes objects, one per element, returned in file order.
 */
package com.open.openteach.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullBookMap {
	public static ArrayList<BookRes>findAll(String filenameXML)throws Exception{
		ArrayList<BookRes> list = null;
		BookRes bookRes = null;
		File f = new File(filenameXML);
		InputStream in =new FileInputStream(f);
		XmlPullParser parserXML = XmlPullParserFactory.newInstance().newPullParser();
		
 	   
 	   parserXML.setInput(in,"UTF-8");
 	   
 	   int eventType = parserXML.getEventType();
	   
	   while(eventType!=XmlPullParser.END_DOCUMENT){
		 switch(eventType) {
		 case XmlPullParser.START_DOCUMENT:
			 list = new ArrayList<BookRes>();
			 break;
		 case XmlPullParser.START_TAG:
			 // Attributes are read by position, not name: the first becomes the name, the second
			 // the page number and the third the content, so reordering attributes in the file
			 // changes the mapping.
			 if("direntry".equals(parserXML.getName())){
				 bookRes = new BookRes();
				 bookRes.setName(parserXML.getAttributeValue(0)); // 获取目录的第一个属性值   --题目
				 bookRes.setPageNo(parserXML.getAttributeValue(1));
				 bookRes.setContent(parserXML.getAttributeValue(2)); 
			 }
			 break;
		
		 case XmlPullParser.END_TAG:
			 // The entry is added only at its closing tag, then cleared.
			 if("direntry".equals(parserXML.getName())){
				 list.add(bookRes);
				 bookRes = null;
			 }
			 break;
			 
		}
		 eventType = parserXML.next();
	 } 
		 in.close();
		 return list;  
	}
}
