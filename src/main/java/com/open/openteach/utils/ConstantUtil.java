/*
 * Holds shared constants for the debug tag, download progress units, fonts, book types and
 * download states, plus two helpers. One helper prepares an alert dialog builder, and the other
 * asks a remote length endpoint for a PDF book's size. The status codes run from 1 to 6 with no
 * gaps, so each download state maps to exactly one value.
 */
package com.open.openteach.utils;

import android.app.AlertDialog;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstantUtil {
	public final static String TAG = "microbookroom";//debug标签
	public final static int DOWNLOAD_BOOK_PROGRESS_BASE = 5;//每页网页下载视为进度中的一份
	public final static int DOWNLOAD_CHAPTER_PROGRESS_BASE = 1;//每个章节下载视为进度中的一份
	
	public final static String SYSTEM_DEFAULT_FONT = "Droid Sans Fallback";//设置系统默认字体类型
	public final static String SYSTEM_DEFAULT_FONT_HIGHER = "Roboto";//设置系统默认字体类型
	public final static String HTC_DEFAULT_FONT = "DFHeiAW5-A";//设置HTC手机默认字体
	public final static int BOOK_TYPE = 0;//图书类型:文本图书
	public final static int TING_BOOK_TYPE = 1;//图书类型:听书图书
	
	public final static int BOOK_STATUS_DOWNLOADING = 1;//书籍正在下载
	public final static int BOOK_STATUS_ALREADY_DOWNLOAD = 2;//书籍已经下载完成
	public final static int BOOK_STATUS_DOWNLOAD_FAILED = 3;//书籍下载失败,或者下载出错
	public final static int BOOK_STATUS_DOWNLOAD_STOP = 4;//书籍下载暂停
	public final static int BOOK_STATUS_WAIT_FOR_DOWNLOAD = 5;//书籍等待下载
	public final static int BOOK_STATUS_CANCLE_DOWNLOAD = 6;//书籍取消下载
	
	
	/**
	 * Returns the builder without showing it, so the caller can add buttons before calling show. A
	 * null or empty message is skipped, which leaves a dialog with only an icon and a title.
	 */
	public static AlertDialog.Builder createAlertDialog(Context context,int icon,String title,String msg){
		AlertDialog.Builder builder=new AlertDialog.Builder(context).setIcon(icon).setTitle(title);
		if(msg!=null&&!"".equals(msg)){
			builder.setMessage(msg);
		}
		return builder;
	}
	
	/*
	发送http请求，读取服务器数据
	返回图书pdf文件大小
	*/
	public static long getPdfBookSize(String bookId) throws IOException, JSONException{
		// -1 means the size is unknown; it is returned when the status is not 200 and when the
		// reported length is zero or negative.
		long bookSize = -1;
		String path = "http://yun.bookportal.example/book/length/" + bookId;
		URL serverPath = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) serverPath.openConnection();
		// The connect limit is five seconds and the read limit is ten; a timeout surfaces to the
		// caller as an IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("security", "SECURITY_TOKEN_PLACEHOLDER"); 
		//返回值200为连接成功
		if(connection.getResponseCode() == 200){
			InputStream inStream = connection.getInputStream();
			byte[] buff = new byte[1024];
			int len = -1;
			StringBuilder builder = new StringBuilder();
		
			// Chunks of up to 1024 bytes are appended until read returns -1 at the end of the
			// stream.
			while((len = inStream.read(buff)) != -1){
				builder.append(new String(buff, 0, len));
			}
			
			inStream.close();
			if(connection!=null){
	   			connection.disconnect();
	   		}
			
			String jsonStr = builder.toString();
			JSONObject jsonObj = new JSONObject(jsonStr);
			// A reply without fileLength throws JSONException to the caller, while
			// {"fileLength":0} ends as -1 through the check below.
			bookSize = jsonObj.getLong("fileLength");
			if(bookSize <= 0){
				bookSize = -1;
			}
		} else {
			connection.disconnect();
		}
		return bookSize;
	}
	
}
