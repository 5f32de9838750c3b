/*
 * An eagerly created single instance that returns a new SaxHandler on each call. viewBookInfo and
 * viewBookInfoByCode both get a ViewBookInfoSaxHandler, checkVersion gets a
 * CheckVersionSaxHandler, and any other XmlType gets a plain SaxHandler.
 */
package com.open.openteach;

public class SaxHandlerFactory {
	private static SaxHandlerFactory factory = new SaxHandlerFactory();
	
	private SaxHandlerFactory(){
		
	}
	
	public static SaxHandlerFactory getInstance(){
		return factory;
	}
	
	public SaxHandler newDefaultHandler(XmlType xmlType){
		SaxHandler handler = null;
		switch (xmlType) {
		case viewBookInfo:
			handler = new ViewBookInfoSaxHandler();
			break;
		case checkVersion:
			handler = new CheckVersionSaxHandler();				
			break;
		case viewBookInfoByCode:
			handler = new ViewBookInfoSaxHandler();
			break;
		default:
			handler = new SaxHandler();
			break;
		}
		return handler;
	}
}
