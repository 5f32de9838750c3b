/*
 * Performs one HTTP request for an XML document on a background thread and hands the response body
 * to an XmlDownloadListener. Callers set the DownloadParam and the listener before start. run
 * opens the connection and reads the whole body into memory. It then reports completion with a
 * ByteArrayInputStream, or failure with the response code or the exception message. setStop can be
 * called from another thread to end the read early, and then no completion is reported.
 */
package com.open.openteach;

import android.util.Log;

import com.open.openteach.entity.DownloadParam;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class XmlDownloadThread 
extends Thread{
	/**
	 * volatile so that a setStop call from another thread is seen by the read loop in run.
	 */
	private volatile boolean isStop = false;
	private DownloadParam downloadParam;
	private XmlDownloadListener listener;
	private static final String TAG_DOWNLOADTHREAD = "XmlDownLoadThread";
	
	public XmlDownloadThread() {
	}

	public void setDownloadParam(DownloadParam parm) {
		this.downloadParam = parm;
	}

	public void setDownloadListener(XmlDownloadListener listener) {
		this.listener = listener;
	}

	public void setStop(boolean bStop) {
		this.isStop = bStop;
	}

    /**
     * 获取http连接
     * @return HttpURLConnection
     * @throws IOException
     */
    public HttpURLConnection getOpenedHttpConnByDownParam() throws IOException {
		try {
			URL httpURL = null;
			HttpURLConnection http = null;
			// A missing URL yields null, as does any exception below, which is logged.
			if (downloadParam.getDownloadUrl() == null) {
				return http;
			}

			httpURL = new URL(downloadParam.getDownloadUrl());
			http = (HttpURLConnection) httpURL.openConnection();
			// Waits up to 50 seconds to connect and 10 seconds between reads.
			http.setConnectTimeout(50000);
			http.setReadTimeout(10000);
			http.setDoOutput(true);
			
			http.setRequestProperty("Charset", "UTF-8");//设置Http请求头
			
			// Requests by authorization code send a fixed security header and keep the
			// connection's default method. All other types set the method from the parameter, and
			// viewBookInfo also sends the cookie when it is non-empty.
			if (downloadParam.getXmlType() == XmlType.viewBookInfoByCode) {//根据授权码请求图书信息时
				http.setRequestProperty("security", "SECURITY_TOKEN_PLACEHOLDER");
			}else{
				String cookie = downloadParam.getCookie();
				if(downloadParam.getXmlType() == XmlType.viewBookInfo 
						&& cookie != null && !"".equals(cookie)){
					http.setRequestProperty("cookie", cookie);
				}
				
				http.setRequestMethod(downloadParam.getRequestMethod());
			}
			
			// When present, the request XML is written as the request body before the connection
			// is returned.
			if (downloadParam.getRequestXml() != null
					&& downloadParam.getRequestXml().length() > 0) {
				OutputStream put = http.getOutputStream();
				OutputStreamWriter out = new OutputStreamWriter(put);
				out.write(downloadParam.getRequestXml());
				out.flush();
				out.close();
			}
			
			return http;
		} catch (Exception e) {
			Log.e(TAG_DOWNLOADTHREAD, "GetOpenedHttpConnByDownParam error:"
					+ e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
    
    private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}
	
	@Override
	public synchronized void run() {
		InputStream is = null;
		HttpURLConnection conn = null;
		
		try {
			conn = getOpenedHttpConnByDownParam();
			int responseCode = conn.getResponseCode();
			// A stop requested while waiting for the response returns without any listener call,
			// but the finally block still disconnects.
			if (isStop) {
				return;
			}
			//http请求返回响应码
			Log.e("ltt", "responseCode--->" + responseCode);
			
			if (responseCode == 200) {
				int totalLength = 0;
				// Starts at 10 KB and grows as needed. With 10240 bytes of capacity, 10000 used
				// and a 1024-byte chunk, 11024 exceeds the capacity, so it grows to max(20480,
				// 11024) = 20480.
				byte[] totalInfo = new byte[1024*10];//存放总的数据
				is = conn.getInputStream();
				int length = 1024;//不断地写入缓存的数组
				byte[] buffer = new byte[length];
				try {
					while (!isStop && (length = is.read(buffer, 0, buffer.length)) != -1) {
						// 数据超出缓存时扩容
						if (totalLength + length > totalInfo.length) {
							totalInfo = Arrays.copyOf(totalInfo,
									Math.max(totalInfo.length * 2, totalLength + length));
						}
						System.arraycopy(buffer, 0, totalInfo, totalLength, length);
						totalLength += length;
					}
				} finally {
					is.close();
				}
				
				// Wraps only the first totalLength bytes, so unused capacity is not passed on.
				ByteArrayInputStream bais = new ByteArrayInputStream(totalInfo, 0, totalLength);
				if (!isStop && listener != null) {
					listener.onDownloadComplete(downloadParam.getXmlType(),bais);
				}
			} else {
				if (listener != null) {
					// obj carries the Integer response code here, while the catch below passes the
					// exception message as a String.
					listener.onDownloadFail(downloadParam.getXmlType(), responseCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG_DOWNLOADTHREAD, "XmlDownLoadThread run error:"
					+ e.getMessage());
			if (listener != null) {
				listener.onDownloadFail(downloadParam.getXmlType(), e.getMessage());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
