/*
 * SAX handler that pulls a result code and version details out of an XML reply. startElement
 * stores the current local name and endElement clears it, so characters acts only on text directly
 * inside value, version or downloadUrl. getInfos returns the filled VersionInfo once parsing ends.
 */
package com.open.openteach;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CheckVersionSaxHandler extends SaxHandler{
	class VersionInfo{
		public int version;
		public String downloadUrl;
	}
	private String tagElement = null;
	private VersionInfo versionInfo;
	
	public CheckVersionSaxHandler() {
		versionInfo = new VersionInfo();
	}
	
	@Override
	public VersionInfo getInfos(){
		return versionInfo;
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
	public void characters(char[] ch, int start, int length) throws SAXException {
		// value and version are parsed from each text chunk alone and throw NumberFormatException
		// on non-numeric text. downloadUrl passes its current value and the chunk to joined, since
		// SAX may split one element's text across calls.
		if(tagElement != null){
			if(tagElement.equals("value")){
				returnCode = Integer.parseInt(String.copyValueOf(ch, start, length));
			}else if(tagElement.equals("version")){
				if(versionInfo != null)
					versionInfo.version = Integer.parseInt(String.copyValueOf(ch, start, length));
			}else if(tagElement.equals("downloadUrl")){
				if(versionInfo != null)
					versionInfo.downloadUrl = joined(versionInfo.downloadUrl, ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		tagElement = null;
	}
	
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
	}
}
