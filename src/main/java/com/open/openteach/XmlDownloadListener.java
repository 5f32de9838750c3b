/*
 * Turns download callbacks into Messages posted to a single Handler, so the receiving thread
 * handles them in order on that Handler's looper. Each message carries an event code in what, the
 * caller's tag in obj, and the XmlType ordinal in arg1. Progress updates are the exception: they
 * put the rate in arg1.
 */
package com.open.openteach;

import android.os.Handler;
import android.os.Message;

public class XmlDownloadListener {
	/**
	 * Codes 103 to 110 are the what values a receiving Handler switches on, so they must stay
	 * distinct.
	 */
	public static final int DOWNLOAD_BEGIN = 103;

	public static final int DOWNLOADING = 104;

	public static final int DOWNLOAD_PAUSE = 105;

	public static final int DOWNLOAD_STOP = 106;

	public static final int DOWNLOAD_COMPLETE = 107;

	public static final int DOWNLOAD_FAIL = 108;
	
	public static final int DOWNLOAD_FILE_NOT_EXIST = 109;

	public static final int PROGRESS_UPDATE = 110;

	/**
	 * Must be non-null before any callback fires; setHandler can swap the target later.
	 */
	private Handler mHandler;

	public void onDownloadBegin(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what =DOWNLOAD_BEGIN;
		msg.obj = tag;
		// Ordinals follow XmlType's declaration order, so reordering that enum changes the arg1
		// values receivers see.
		msg.arg1 = xmlType.ordinal();
		mHandler.sendMessage(msg);
	}

	public void onDownloading(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what = DOWNLOADING;
		msg.obj = tag;
		msg.arg1 = xmlType.ordinal();
		mHandler.sendMessage(msg);
	}

	public void onProgressUpdate(int rate,Object tag) {
		Message msg = Message.obtain();
		msg.what = PROGRESS_UPDATE;
		msg.obj = tag;
		// Here arg1 holds the rate, not an XmlType ordinal, so receivers must check what before
		// decoding arg1.
		msg.arg1 = rate;
		mHandler.sendMessage(msg);
	}

	public void onDownloadFail(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_FAIL;
		msg.obj = tag;
		msg.arg1 = xmlType.ordinal();
		mHandler.sendMessage(msg);
	}
	
	public void onDownloadFileNotExist(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_FILE_NOT_EXIST;
		msg.obj = tag;
		msg.arg1 = xmlType.ordinal();
		mHandler.sendMessage(msg);
	}

	public void onDownloadPause(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_PAUSE;
		msg.obj = tag;
		msg.arg1 = xmlType.ordinal();
		mHandler.sendMessage(msg);
	}

	public void onDownloadStop(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_STOP;
		msg.obj = tag;
		msg.arg1 = xmlType.ordinal();
		mHandler.sendMessage(msg);
	}

	public void onDownloadComplete(XmlType xmlType,Object tag) {
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_COMPLETE;
		msg.arg1 = xmlType.ordinal();
		msg.obj = tag;
		mHandler.sendMessage(msg);
	}

	public XmlDownloadListener(Handler h) {
		mHandler = h;
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}
	
	public void test(String d){
		Message msg = Message.obtain();
		msg.obj = d;
		mHandler.sendMessage(msg);
	}
}
