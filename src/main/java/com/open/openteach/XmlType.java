/*
 * Kinds of XML request, used to pick request headers and to tag listener messages.
 */
package com.open.openteach;

public enum XmlType {
	viewBookInfo, getBookthumb, downloading, checkVersion,
	//根据授权码获取图书信息
	viewBookInfoByCode;
}
