/*
 * Base SAX handler for XML responses. A subclass overrides the parse callbacks to set returnCode
 * and whatever getInfos returns. Callers run parseXml and then read both getters.
 */
package com.open.openteach;

import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Base of the XML response handlers: the subclasses fill returnCode and their infos while the
 * document is read.
 */
public class SaxHandler extends DefaultHandler {
	/**
	 * Starts at 0, so a document that no callback marks keeps 0 unless parsing throws.
	 */
	protected int returnCode = 0;

	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Gives null unless a subclass overrides it.
	 */
	public Object getInfos() {
		return null;
	}

	/** The parser may deliver one element's text in several calls: each adds to the text so far. */
	protected static String joined(String text, char[] ch, int start, int length) {
		// A null text counts as empty, so the first chunk starts the value; for example, chunks
		// "ab" and then "c" give "abc".
		return (text == null ? "" : text) + String.copyValueOf(ch, start, length);
	}

	/**
	 * Reads the document with a namespace-aware parser, as the handlers read localName. A document
	 * that fails to parse leaves a nonzero return code.
	 */
	public void parseXml(InputStream in) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, this);
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1;
		}
	}
}
