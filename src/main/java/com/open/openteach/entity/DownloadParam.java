/*
 * Carries the settings for one network request: target URL, request method string, an XmlType, the
 * file to save into, an XML request body and a cookie. Fields are filled one by one through
 * setters, as there is no constructor taking values.
 */
package com.open.openteach.entity;

import com.open.openteach.XmlType;

import java.io.File;

/**
 * 网络服务下载类型
 */
public class DownloadParam {
	private String downloadUrl;
	private String requestMethod;
	private XmlType xmlType;
	private File saveFile;
	/**
	 * Starts as an empty string rather than null, so getRequestXml returns non-null unless set to
	 * null.
	 */
	private String requestXml = "";
	private String cookie;
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getRequestMethod() {
		return requestMethod;
	}
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	
	
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	public File getSaveFile() {
		return saveFile;
	}
	
	
	public void setXmlType(XmlType xmlType) {
		this.xmlType = xmlType;
	}
	public XmlType getXmlType() {
		return xmlType;
	}

	public void setRequestXml(String requestXml) {
		this.requestXml = requestXml;
	}
	public String getRequestXml() {
		return requestXml;
	}
	public String getCookie() {
		return cookie;
	}
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	
}
