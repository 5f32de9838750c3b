/*
 * Collects the HTTP endpoints and request method names the app uses for login, logout, updates,
 * info pages, feedback and book access.
 */
package com.open.openteach.utils;

public class WebParams {
    //http网络数据参数
	public final static String URL_INDEX="http://203.0.113.10:80/mobile-login-cookie.html";//登录直接跳转至书架首页
	public final static String URL_LAGOUT="http://www.bookportal.example/interface/abookshelf/logout.jsps";//  注销
	public final static String URL_UPFATE="http://www.bookportal.example/interface/update.html";//升级方式/  升级方式
	public final static String URL_ABOUT_US="http://www.bookportal.example/interface/aboutus.html";//  关于我们
	public final static String URL_CONTACT_US="http://www.bookportal.example/interface/contactus.html";//  服务信息
	public final static String URL_ADD_MESSAGE="http://www.bookportal.example/interface/abookshelf/addmessage.jsps";//  服务信息反馈
	public final static String URL_APK="http://update.bookportal.example/android/apk/Latest_wsf.apk";//  下载最新apk
	/**
	 * The %s is filled through String.format with a book id; id 42 gives a path ending in
	 * /api/books/42/files.
	 */
	public final static String URL_VIEWBOOKINFO="http://203.0.113.10:80/api/books/%s/files";//  浏览图书
	/**
	 * This is only a path, so it needs a host in front of it, such as BASEURL.
	 */
	public final static String URL_DOWNLOADBOOK_HEAD="/downloadBook.whtml";//  下载图书
	
	public final static String SESSION_CHUPING="session_chuping";
	
	/**
	 * These two are not final, so any code can reassign them. Each ends with "/" so that an id can
	 * be appended directly.
	 */
	public static String GET_BOOKINFO_FROMYUN_URL ="http://yun.bookportal.example/book/info/";	
	public static String DOWNLOAD_FROMYUN_URL = "http://yun.bookportal.example/download/";
	
	public static final String REQUEST_GET="GET";
	public static final String REQUEST_POST="POST";

    public final static String BASEURL = "http://203.0.113.10:80";

}
