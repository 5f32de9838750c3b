/*
 * Defines integer codes for messages about duplicate books, download failures, queue changes,
 * network errors, book info errors, invalid QR codes and finished thumbnails. Every value is
 * distinct, so a receiver can switch on them; 100 sits apart from the 1 to 7 run.
 */
package com.open.openteach.utils;

public class HandlerParams {
	
	public final static int HANDLER_BOOK_EXIST_WHAT = 1;//判断本地是否已经存在相同图书
	public final static int HANDLER_DOWNLOAD_FAILED_WHAT = 2;//网络错误成员传递
	public final static int HANDLER_ADD_DOWNLOAD_WHAT = 3;//添加一个下载成员提醒
	public final static int HANDLER_DOWNLOAD_CANCELED_WHAT = 4;//取消一个下载成员提醒
	public final static int HANDLER_NETWORK_ERROR_WHAT = 5;//网络错误，取消所有队列
	public final static int HANDLER_GETBOOKINFO_ERROR_WHAT = 6;//获取书籍信息失败
	public final static int HANDLER_INVALID_ZXING = 7;//二维码无效
	public final static int HANDLER_THUMB_DOWNLOAD_COMPLETE = 100;//缩略图加载完成
	
}
