/*
 * Downloads one file over HTTP GET into a local file on this thread, resuming from the byte count
 * held in a DownloadInfo and reporting begin, progress, completion and failure to an
 * XmlDownloadListener. run gets its connection from getOpenedHttpConnByDownParam, which asks only
 * for the remaining bytes when some are already recorded, then writes the body at that offset
 * through a RandomAccessFile. The DownloadInfo is changed in place, so the caller sees its file
 * path, sizes and state move as the transfer runs. The listener must be set before start, and
 * setStopThread(true) from another thread ends the copy loop at its next chunk.
 */
package com.open.openteach;

import android.util.Log;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.utils.ConstantUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadThread extends Thread
{
	/** 该线程是否停止 **/
	private volatile boolean mStopThread;
	/** 由于下载时，是分段下载的，所以，需要一个随机访问类 **/
	private RandomAccessFile mRandOut;
	/** 线程监听器 **/
	private XmlDownloadListener mListener;
	/** 线程需要的下载信息 **/
	private DownloadInfo downloadInfo;
	private String urlString;
	private String sessionId;// 会话Id，为SESSION_CHUPING时按特殊方式请求，否则作为cookie发送
	
	private static final String TAG = "DownloadThread";

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getUrlString()
	{
		return urlString;
	}

	public void setUrlString(String urlString)
	{
		this.urlString = urlString;
	}

	public DownloadThread(String urlPath, DownloadInfo downloadInfo, String sId)
	{
		this.urlString = urlPath;
		this.downloadInfo = downloadInfo;
		this.sessionId = sId;
	}

	public void setDownloadInfo(DownloadInfo downloadInfo)
	{
		this.downloadInfo = downloadInfo;
	}

	public DownloadInfo getDownloadInfo()
	{
		return downloadInfo;
	}

	/**
	 * 线程监听器
	 * 
	 * @param listener
	 */
	public void setDownloadListener(XmlDownloadListener listener)
	{
		this.mListener = listener;
	}

	/**
	 * 是否停止
	 * 
	 * @return
	 */
	public boolean isStopThread()
	{
		return mStopThread;
	}

	/**
	 * 设置是否停止
	 * 
	 * @param stopThread
	 *            true则停止，false则不停止
	 */
	public void setStopThread(boolean stopThread)
	{
		mStopThread = stopThread;
	}
	
	/**
	 * Reads headers by index until getHeaderField returns null; HttpURLConnection usually reports
	 * the status line at index 0 with a null key, which is why printResponseHeader drops the
	 * "key:" prefix for a null key. The LinkedHashMap keeps the server's order, a repeated header
	 * name keeps only its last value, and lookups by name are case-sensitive.
	 */
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http)
	{
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (int i = 0; ; i++)
		{
			String value = http.getHeaderField(i);
			if (value == null)
				break;
			header.put(http.getHeaderFieldKey(i), value);
		}
		return header;
	}

	/**
	 * 打印HTTP响应头信息
	 * 
	 * @param http
	 */
	public static void printResponseHeader(HttpURLConnection http)
	{
		Map<String, String> header = getHttpResponseHeader(http);
		for (Map.Entry<String, String> entry : header.entrySet())
		{
			String key = entry.getKey() != null ? entry.getKey() + ":" : "";
			printI(key + entry.getValue());
		}
	}

	private static void printI(String text)
	{
		Log.i(TAG, text);
	}

	private static void printE(String text)
	{
		Log.e(TAG, text);
	}

	/**
	 * 取文件名中最后一个路径分隔符之后的部分
	 */
	private static String lastPathSegment(String name)
	{
		// Uses whichever separator comes later; with none, lastIndexOf gives -1 and substring(0)
		// returns the whole name. Example: "a/b\\c.pdf" gives max(1, 3) = 3, so "c.pdf".
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(index + 1);
	}

	/**
	 * Returns at once, with no listener call, when there is no URL or DownloadInfo. Any exception,
	 * including one from a null connection, is caught below, marks the download failed and calls
	 * onDownloadFail; the finally disconnects whichever connection is current at that point.
	 */
	@Override
	public synchronized void run()
	{
		if (urlString == null || urlString.length() == 0 || downloadInfo == null)
			return;
		HttpURLConnection conn = null;
		try
		{
			conn = getOpenedHttpConnByDownParam();
			// 在本程序中，http请求的响应码为206时说明请求部分内容成功
			Log.e("ltt", "urlString--->" + urlString + ", ResponseCode--->" + conn.getResponseCode());
			// 200 answers a request without a Range header, 206 one whose Range header the server
			// honoured.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
			{
				/** 处理由于网站将要下载的文件名修改了而引起的问题，只处理本会话SESSION_CHUPING **/
				if (sessionId != null && !"".equals(sessionId) && sessionId.equals("SESSION_CHUPING"))
				{
					Map<String, String> headers = DownloadThread.getHttpResponseHeader(conn);
					String contentDisposition = headers.get("Content-Disposition");
					if (contentDisposition != null && contentDisposition.contains("filename="))
					{
						// "filename=" is 9 characters, so adding 9 skips it; for "attachment;
						// filename=book.pdf" this yields "book.pdf", and lastPathSegment strips
						// any directory part from the server's name.
						String tmpStr = lastPathSegment(contentDisposition.substring(contentDisposition.indexOf("filename=") + 9));
						// Empty, "." and ".." are refused, and the name is appended as a child of
						// the stored path only when that path does not already end with it,
						// compared without case.
						if (tmpStr.length() > 0 && !".".equals(tmpStr) && !"..".equals(tmpStr)
								&& !downloadInfo.getFilePath().toUpperCase().endsWith(tmpStr.toUpperCase()))
						{
							downloadInfo.setFilePath(downloadInfo.getFilePath() + File.separator + tmpStr);
						}
					}
				}
				// Counts only bytes received in this run; it drives the percentage, while
				// downloadSize also includes bytes from earlier runs.
				long total = 0;
				/* 获取后续将要下载的文件大小，字节数 */
				long fileSize = conn.getContentLength();
				// getContentLength gives -1 when the response has no length; on a 206 it is the
				// length of the remaining part, not of the whole file.
				if (fileSize < 0)
				{
					/** 响应中没有长度时，由ConstantUtil获取PDF电子书的大小 */
					if (downloadInfo.getFilePath().endsWith(".pdf"))
					{
						// The cast means a .pdf download must be a BookInfo; any other type throws
						// ClassCastException and ends in the catch as a failure.
						fileSize = ConstantUtil.getPdfBookSize(((BookInfo) downloadInfo).getBookId());
					}
				}
				File pathFile = new File(downloadInfo.getFilePath());
				/** 如果文件不存在，则创建一个 **/
				if (!pathFile.exists())
				{
					File parentFile = new File(pathFile.getParent());
					// mkdir creates only the last directory level, so the grandparent directory
					// must already exist.
					parentFile.mkdir();
					pathFile.createNewFile();
					/**** 新文件，从头开始下载 ****/
					downloadInfo.setDownloadSize(0);
					// A resume asked only for the rest of the file: ask again for all of it.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
					{
						conn.disconnect();
						// downloadSize was reset to 0 just above, so this new connection is built
						// without a Range header.
						conn = getOpenedHttpConnByDownParam();
						fileSize = conn.getContentLength();
					}
				}
				/** 开启本地文件随机输出流,按照已下载的字节数从此开始接收文件 **/
				mRandOut = new RandomAccessFile(downloadInfo.getFilePath(), "rw");
				// Writes continue right after the bytes already recorded; for a new file that is
				// offset 0.
				mRandOut.seek(downloadInfo.getDownloadSize());
				// Stored from this response, so after a resume it is the remaining length,
				// matching total in the percentage below.
				downloadInfo.setFileSize(fileSize);
				downloadInfo.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOADING);
				int read = 0;
				int percent = 0;
				int maxBufSize = 4 * 1024;
				byte[] buffer = new byte[maxBufSize];
				
				Log.e("ltt", "fileSize--->" + fileSize);
				// The listener is called without a null check, so setDownloadListener must run
				// before start.
				mListener.onDownloadBegin(XmlType.downloading, downloadInfo);// 开始下载
				InputStream in = conn.getInputStream();
				Log.e("ltt", total + " --- " + fileSize + " --- " + urlString);
				while (true)
				{
					read = in.read(buffer);
					// The stop check runs after a read and before the write, so the chunk just
					// read is dropped and downloadSize counts only written bytes; stopping calls
					// no listener and leaves the state as downloading.
					if (read == -1)// 下载完成
					{
						Log.e("ltt", "total--->" + total);
						mRandOut.close();
						in.close();
						conn.disconnect();
						printI("Thread " + this.getId() + " Download  is fininshed ");
						/* 修改文件下载的状态为完成 */
						downloadInfo.setDownloadState(ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
						mListener.onDownloadComplete(XmlType.downloading, downloadInfo);
						break;
					}
					if (isStopThread())
					{
						mRandOut.close();
						in.close();
						conn.disconnect();
						printE("Thread " + this.getId() + " Download  is fininshed ");
						return;
					}
					mRandOut.write(buffer, 0, read);
					// Kept current after every chunk so a later run can resume exactly after the
					// last written byte.
					downloadInfo.setDownloadSize(downloadInfo.getDownloadSize() + read);
					total += read;
					/* 按进度间隔更新进度：书籍每5%，章节每1% */
					int progressStep = 5;// 更新进度的间隔
					if (downloadInfo instanceof BookInfo)
					{
						progressStep = 5;
					} else if (downloadInfo instanceof Chapter)
					{
						progressStep = 1;
					}
					// Integer percentage of this run. Example: fileSize 1,000,000 and a book step
					// of 5 give 100 * 50,000 / 1,000,000 - 5 = 0 >= 0 at 50,000 bytes, so percent
					// becomes 5; the next report comes at 100,000, and percent rises by at most
					// one step per 4 KB chunk.
					if (downloadInfo.getFileSize() > 0
							&& 100 * total / downloadInfo.getFileSize() - progressStep >= percent)
					{
						percent += progressStep;
						// Bytes on disk, including those of an earlier run that this one resumed.
						downloadInfo.setDownloadSize(mRandOut.getFilePointer());
						mListener.onDownloading(XmlType.downloading, downloadInfo);
						mListener.onProgressUpdate(percent, downloadInfo);
					}
				}
			} else if (conn.getResponseCode() == 302)
			{
				downloadInfo.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
				mListener.onDownloadFileNotExist(XmlType.downloading, downloadInfo);
				printE("Thread " + this.getId() + "failed http responseCode is " + conn.getResponseCode());
			} else if (conn.getResponseCode() == 500)
			{
				downloadInfo.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
				mListener.onDownloadFileNotExist(XmlType.downloading, downloadInfo);
				printE("Thread " + this.getId() + "failed http responseCode is " + conn.getResponseCode());
			} else
			{
				printE("Thread " + this.getId() + " failed http responseCode is " + conn.getResponseCode() + ", " + conn.getResponseMessage());
				downloadInfo.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
				mListener.onDownloadFail(XmlType.downloading, downloadInfo);
			}
		} catch (Exception e)
		{
			/* 表示线程下载失败 */
			downloadInfo.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
			mListener.onDownloadFail(XmlType.downloading, downloadInfo);
			printE("Thread " + this.getId() + " throw Exception,reason is " + e);
		} finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 由下载参数获得一个打开的Http连接，调用者使用完后应关闭此连接
	 * 
	 * @return 连接，失败时为null
	 */
	public HttpURLConnection getOpenedHttpConnByDownParam() throws IOException
	{
		// openConnection does not connect; the request goes out at the first getResponseCode or
		// getInputStream, so every header set here applies to it.
		HttpURLConnection httpConnection = null;
		try
		{
			URL url = new URL(urlString);
			httpConnection = (HttpURLConnection) url.openConnection();
			// A session id other than SESSION_CHUPING is sent as the cookie header;
			// SESSION_CHUPING sends a fixed "security" header instead.
			if (sessionId != null && !sessionId.isEmpty())
			{
				if (!sessionId.equals("SESSION_CHUPING"))
					httpConnection.setRequestProperty("cookie", sessionId);
				else
				{
					httpConnection.setRequestProperty("security", "YOUR_SECURITY_TOKEN");
				}
			}
			/* 设为true时，自动处理http 的302跳转 */
			httpConnection.setInstanceFollowRedirects(true);
			// Connect and read waits are each capped at 30 seconds; a timeout throws in run and is
			// reported as a failure.
			httpConnection.setConnectTimeout(30 * 1000);
			httpConnection.setReadTimeout(30 * 1000);
			/* 将请求方式显式设置为GET方式 */
			httpConnection.setRequestMethod("GET");
			/* 如果已下载的字节数不是0,表示以前已下载过一部分文件 */
			if (downloadInfo.getDownloadSize() != 0)
			{
				/* 在http请求中添加RANGE头字段，只请求剩余部分，用于断点续传 */
				httpConnection.setRequestProperty("RANGE", "bytes=" + downloadInfo.getDownloadSize() + "-");
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Thread GetOpenedHttpConnByDownParam Failed,reson is " + e);
			e.printStackTrace();
			// Returning null makes the response code call in run throw, which run reports as a
			// failed download.
			return null;
		}
		return httpConnection;
	}
}
