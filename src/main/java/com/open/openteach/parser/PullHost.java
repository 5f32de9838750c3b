/*
 * Reads the ip and port attributes of every host element in an XML file into a list of Host
 * objects and prints that list.
 */
package com.open.openteach.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullHost {
	public static ArrayList<Host> findAll(String filename)throws Exception{
		ArrayList<Host> list= new ArrayList<Host>();
		
		File f = new File(filename);
		InputStream in =new FileInputStream(f);
		
		XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
		xml.setInput(in,"UTF-8");
		
		
		
		int type;
		// Starts with next(), skipping the document start; the list exists from the outset, so a
		// file with no host elements returns an empty list.
		while((type=xml.next())!=XmlPullParser.END_DOCUMENT){
			switch(type){
			case XmlPullParser.START_TAG:
				if("host".equals(xml.getName())){
					String ip = xml.getAttributeValue(null, "ip");
					// A missing or non-numeric port throws NumberFormatException out of findAll.
					int port = Integer.parseInt(xml.getAttributeValue(null, "port"));
					Host host = new Host(ip,port);
					list.add(host);
				}
				break;
			}
		}
		System.out.println(list);
		in.close();
		return list;
	}

}
