/*
 * Starts downloads of reading books and chapter audio, either from the cloud server or from a
 * local server whose address comes from a scanned URL. It records each book or chapter in
 * DataBaseAdapter and hands the job to the shelf screen by sending messages through
 * controllerHandler. The public entry points check the network or server on a new thread. On
 * mobile data they post a confirmation dialog to controllerHandler's thread, so a confirmed
 * download continues on that thread rather than on the worker. When a cloud book is not yet
 * stored, a book-info XML is fetched in parallel and merged later in mHandler. The mBookInfo and
 * mChapter fields are shared by all these paths; each public call overwrites them, and worker
 * threads and mHandler read whichever values are current.
 */
package com.open.openteach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.entity.DownloadParam;
import com.open.openteach.utils.ConstantUtil;
import com.open.openteach.utils.HandlerParams;
import com.open.openteach.utils.Utils;
import com.open.openteach.utils.WebParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DownloadController {
	/**
	 * Created lazily on the first cover request and then reused for every later cover download.
	 */
	private AsyncImageLoader mAsyncImageLoader;
	private DataBaseAdapter mDataBaseAdapter;

	private Context mContext;
	/**
	 * Current chapter target, set by the public entry points and replaced by the methods that
	 * create chapter records.
	 */
	private Chapter mChapter = null;
	/**
	 * Current book target; addBookToDatabaseAndDownload and
	 * addBookInfoAndChapterInfoToDatabaseAndDownload replace it with a fresh BookInfo, and
	 * mHandler later fills in its name, author and thumb.
	 */
	private BookInfo mBookInfo = null;
	private static final long wait_time = 100; // 100ms
	private static final long wait_time_weishufang = 1500;
	/**
	 * Receives every outcome of this class: add-download, cancel, network-error, progress
	 * show/hide and wifi-setup messages. Dialogs are also posted to it, so its thread must be able
	 * to show UI.
	 */
	private Handler controllerHandler;
	public DownloadController(Context context, DataBaseAdapter dataBaseAdapter,Handler handler) {
		mContext = context;
		mDataBaseAdapter = dataBaseAdapter;
		controllerHandler = handler;
	}

	/************************************* 云下载 **************************************/
	public void downloadReadBookFromYun(BookInfo bookInfo) {
		// isBookInfoExist is read here on the caller's thread and captured as a final value, so
		// the worker thread and the dialog listener both see the value from the moment of the
		// call.
		mBookInfo = bookInfo;
		
		final boolean isBookInfoExist = mBookInfo.isBookInfoExist(); //书籍是否已经存在数据库

		// A single Message is shared by every branch below; each path sends it at most once,
		// because sending the same Message twice is not allowed.
		final Message msg = Message.obtain();
		new Thread(new Runnable(){
			public void run() {
				Integer connType = Utils.getActiveNetworkType(mContext);				
				// On mobile data nothing is downloaded until the user confirms. A confirmed
				// download then runs on controllerHandler's thread, while on wifi it runs on this
				// worker thread.
				if (connType == ConnectivityManager.TYPE_MOBILE){ // 移动网络，先确认是否继续下载
					controllerHandler.post(new Runnable() { public void run() { // 对话框须在主线程显示
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == AlertDialog.BUTTON_POSITIVE) {
								if (isBookInfoExist) { // book信息已经被下载到本地了
									book_yun_infoExist();
								} else {
									book_yun_infoNotExist();
								}
							} else {
								msg.what = HandlerParams.HANDLER_DOWNLOAD_CANCELED_WHAT;
								controllerHandler.sendMessage(msg);
							}
						}
					};
					
					AlertDialog.Builder builder = ConstantUtil.createAlertDialog(mContext, 
							R.drawable.logo, mContext.getString(R.string.alert_title), 
							mContext.getString(R.string.GPRS_alert));
					
					 builder.setPositiveButton(
							 mContext.getString(R.string.continue_download), dialogListener)
							 .setNegativeButton(
									 mContext.getString(R.string.dlg_button_cancel), dialogListener)
							 .create().show();
					}});
				}else if (ConnectivityManager.TYPE_WIFI == connType){
					// Wifi alone is not enough; Utils.testNetwork must also pass, otherwise the
					// caller gets HANDLER_NETWORK_ERROR_WHAT just as it does for any other
					// connection type.
					if(Utils.testNetwork()){
						if (isBookInfoExist) { // book信息已经被下载到本地了
							book_yun_infoExist();
						} else {
							book_yun_infoNotExist();
						}
					}else{
						msg.what = HandlerParams.HANDLER_NETWORK_ERROR_WHAT;
						controllerHandler.sendMessage(msg);
					}
				}else{
					msg.what = HandlerParams.HANDLER_NETWORK_ERROR_WHAT;
					controllerHandler.sendMessage(msg);
				} 
			};
		}).start();

	}

	private void book_yun_infoExist_GPRS(String download_url, boolean fileExist){
		if(!fileExist){
			mDataBaseAdapter.updateBookDownloadSize(
					mBookInfo.getBookId(), 0);
			mBookInfo.setDownloadSize(0);
		}
		addDownload(download_url, mBookInfo, false);
	}
	private void book_yun_infoExist_Wifi(String download_url, boolean fileExist) {
		try {
			Thread.sleep(wait_time);
			if(!fileExist){
				mDataBaseAdapter.updateBookDownloadSize(
						mBookInfo.getBookId(), 0);
				mBookInfo.setDownloadSize(0);
			}
			addDownload(download_url, mBookInfo, false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}

	private void book_yun_infoExist() {
		// A record whose file is missing has its stored and in-memory download size reset to 0, so
		// the new job starts from the beginning instead of resuming at a stale offset.
		if(!mBookInfo.isFileExist()){
			mDataBaseAdapter.updateBookDownloadSize(
					mBookInfo.getBookId(), 0);
			mBookInfo.setDownloadSize(0);
		}
		addDownload(mBookInfo.getRequestServerPath(), mBookInfo, false);
	}

	private void book_yun_infoNotExist() {
		String bookId = mBookInfo.getBookId();
		// The info URL is the base URL, then the book id, the separator and the type. For example,
		// id "123" with type 1 gives the base followed by "123/1" on Android, where File.separator
		// is "/".
		String bookinfo_url = WebParams.GET_BOOKINFO_FROMYUN_URL
				+ bookId + File.separator + mBookInfo.getBookType();
		
		addBookToDatabaseAndDownload(bookId, bookinfo_url,
				mBookInfo.getRequestServerPath(), false);
	}

	private void book_yun_infoNotExist_GPRS(String bookId, String bookinfo_url, String download_url) {
		addBookToDatabaseAndDownload(bookId, bookinfo_url,
				 download_url, false);
	}

	private void book_yun_infoNotExist_Wifi(String bookId, String bookinfo_url, String download_url) {
		try {
			Thread.sleep(wait_time);
			addBookToDatabaseAndDownload(bookId, bookinfo_url,
					 download_url, false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 添加一个下载任务
	 */
	private void addDownload(String download_url, DownloadInfo downloadInfo, boolean fromWeiShuFang) {
		// When the binder is null, the job is dropped and no message of any kind is sent, so the
		// caller gets no feedback.
		if (MyShelfActivityNew.binder != null) { // 添加
			downloadInfo.setRequestServerPath(download_url);
			// Jobs for the local server carry no cookie; cloud jobs get a fixed session cookie
			// name that the downloading side receives through the job object.
			if(!fromWeiShuFang){
				downloadInfo.setCookieInfo("SESSION_CHUPING");
			}
			Message msg = Message.obtain();
			msg.what = HandlerParams.HANDLER_ADD_DOWNLOAD_WHAT;
			msg.obj = downloadInfo;
			controllerHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 把那本son的book信息加入数据库并下载其信息，然后下载该书
	 * 
	 * @param bookId
	 * @param download_url
	 */
	private void addBookToDatabaseAndDownload(String bookId,
			String bookinfo_url, String download_url, boolean fromWeiShuFang) {
		// A new BookInfo replaces the caller's object, so only the type, id and file path are
		// known when the row is inserted; the name and author arrive later through mHandler.
		mBookInfo = new BookInfo();
		mBookInfo.setBookType(ConstantUtil.BOOK_TYPE);
		mBookInfo.setBookId(bookId);
		String dirPathString = Utils.getBookPath(mContext) + File.separator + bookId;
		mBookInfo.setFilePath(dirPathString);
		mDataBaseAdapter.addBook(mBookInfo);

		DownloadParam downloadParam = new DownloadParam();
		downloadParam.setXmlType(XmlType.viewBookInfoByCode);
		downloadParam.setDownloadUrl(bookinfo_url);
		downloadParam.setRequestMethod("GET");
		// The XML request and the file download are started back to back without waiting, so the
		// file job is queued before the book info has been parsed.
		startXmlDownload(downloadParam);
		addDownload(download_url, mBookInfo, fromWeiShuFang);
	}
	private void startXmlDownload(DownloadParam downloadParam) {
		// 启动下载线程
		XmlDownloadThread thread = new XmlDownloadThread();
		// Results come back through mHandler on the thread that built this controller. The
		// progress message only sets arg1, leaving what at 0, so the receiver must dispatch on
		// arg1.
		thread.setDownloadListener(new XmlDownloadListener(mHandler));
		thread.setDownloadParam(downloadParam);
		thread.start();
		Message message = Message.obtain();
		message.arg1 = MyShelfActivityNew.HANDLE_PROGRESS_SHOW;
		controllerHandler.sendMessage(message);
	}
	/* XML处理程序 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case XmlDownloadListener.DOWNLOAD_COMPLETE: // xml下载完成
				// arg1 carries the ordinal of the XmlType, so the order of XmlType's constants
				// must match between the sender and this lookup.
				XmlType xmlType = XmlType.values()[msg.arg1];
				SaxHandlerFactory factory = SaxHandlerFactory.getInstance();
				SaxHandler handler = factory
						.newDefaultHandler(xmlType);
				Object obj = msg.obj;
				// Results that are not an InputStream are ignored, and the progress indicator is
				// then never hidden.
				if(obj instanceof InputStream){
					InputStream inStream = (InputStream)obj;
					handler.parseXml(inStream);
					int returnCode = handler.getReturnCode();
					// Any nonzero return code sends a message with arg1 = 6 and stops here,
					// skipping the database update and the progress-hide message.
					if (returnCode != 0) {
						Message msg1 = Message.obtain();
						msg1.arg1 = 6;
						controllerHandler.sendMessage(msg1);
						return;
					}
					if (xmlType == XmlType.viewBookInfoByCode) {
						final BookInfo bookInfo = (BookInfo)handler.getInfos();
						if (mAsyncImageLoader == null) {
							mAsyncImageLoader = new AsyncImageLoader();
						} 
						// The cover loads asynchronously. Its callback updates the database by the
						// parsed book id but sets the thumb on whatever mBookInfo is current when
						// the image arrives.
						mAsyncImageLoader.loadDrawable(bookInfo.getSmallLogo(), new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap bm) {
								mDataBaseAdapter.updateBookThumb(bookInfo.getBookId(), bm);
								mBookInfo.setThumb(bm);
							}
						});
						mDataBaseAdapter.updateBookInfoByXmlInfo(bookInfo);
						
						mBookInfo.setBookName(bookInfo.getBookName());
						mBookInfo.setAuthor(bookInfo.getAuthor());
						 
						Message message = Message.obtain();
						message.arg1 = MyShelfActivityNew.HANDLE_PROGRESS_HIDE;
						controllerHandler.sendMessage(message);
					} 
					
				}
				break;
			}
		}
	};
	
	
	public void downloadTingsFromYun(BookInfo bookInfo, Chapter chapter) {
		mBookInfo = bookInfo;
		mChapter = chapter;
		final Message msg = Message.obtain();
		// Both existence flags are captured on the caller's thread, giving three outcomes: book
		// and chapter known, book known but chapter new, or book new (a new chapter is assumed).
		final boolean isBookInfoExist = mBookInfo.isBookInfoExist(); //son是否已经存在数据库
		final boolean isChapterInfoExist = chapter.isChapterInfoExist();
		new Thread(new Runnable() {
			public void run() {
				Integer connType = Utils.getActiveNetworkType(mContext);
				// Same network rule as downloadReadBookFromYun: mobile data asks for confirmation
				// first, wifi needs testNetwork to pass, and anything else reports a network
				// error.
				if (connType == ConnectivityManager.TYPE_MOBILE){ 
					controllerHandler.post(new Runnable() { public void run() { // 对话框须在主线程显示
					new AlertDialog.Builder(mContext)
					.setIcon(R.drawable.logo)
					.setTitle(mContext.getString(R.string.alert_title))
					.setMessage(mContext.getString(R.string.GPRS_alert))
					.setNegativeButton(
							mContext.getString(R.string.dlg_button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									msg.what = HandlerParams.HANDLER_DOWNLOAD_CANCELED_WHAT;
									controllerHandler.sendMessage(msg);
								}
							}).setPositiveButton(
							mContext.getString(R.string.continue_download),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (isBookInfoExist) {
										if(isChapterInfoExist){
											ting_yun_infoExist_chapterExist();
										}else{
											ting_yun_infoExist_chapterNotExist();
										}
									} else {
										ting_yun_infoNotExist();
									}
								}
							}).show();
					}});
				}else if (ConnectivityManager.TYPE_WIFI == connType){
					if(Utils.testNetwork()){
						if (isBookInfoExist) {
							if(isChapterInfoExist){
								ting_yun_infoExist_chapterExist();
							}else{
								ting_yun_infoExist_chapterNotExist();
							}
						} else {
							ting_yun_infoNotExist();
						}
					}else{
						msg.what = HandlerParams.HANDLER_NETWORK_ERROR_WHAT;
						controllerHandler.sendMessage(msg);
					}
				}else{
					msg.what = HandlerParams.HANDLER_NETWORK_ERROR_WHAT;
					controllerHandler.sendMessage(msg);
				} 
			};
		}).start();
	}

	private void ting_yun_infoExist_chapterExist() {
		// Same reset rule as for books: a chapter whose file is gone restarts at size 0 in both
		// the database and the object.
		if(!mChapter.isFileExist()){
			mDataBaseAdapter.updateChapterFileSize(mChapter.getBookId(), mChapter.getChapterId(), 0);
			mChapter.setDownloadSize(0);
		}
		addDownload(mChapter.getRequestServerPath(), mChapter, false);
	}

	private void ting_yun_infoExist_chapterExist_GPRS(String download_url, boolean fileExist) {
		if(!fileExist){
			mDataBaseAdapter.updateChapterFileSize(mChapter.getBookId(), mChapter.getChapterId(), 0);
			mChapter.setDownloadSize(0);
		}
		addDownload(download_url, mChapter, false);
	}
	
	private void ting_yun_infoExist_chapterExist_Wifi(String download_url, boolean fileExist) {
		try {
			Thread.sleep(wait_time);
			if(!fileExist){
				mDataBaseAdapter.updateChapterFileSize(mChapter.getBookId(), mChapter.getChapterId(), 0);
				mChapter.setDownloadSize(0);
			}
			addDownload(download_url, mChapter, false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void ting_yun_infoExist_chapterNotExist() {
		addChapterInfoToDatabaseAndDownload(mBookInfo.getBookId(),
				mChapter.getRequestServerPath(), mChapter.getChapterId(), false);

	}

	private void ting_yun_infoExist_chapterNotExist_GPRS(String bookId, String download_url, String chapterId) {
		addChapterInfoToDatabaseAndDownload(bookId, download_url,
				 chapterId, false);
	}

	private void ting_yun_infoExist_chapterNotExist_Wifi(String bookId, String download_url, String chapterId) {
		try {
			Thread.sleep(wait_time);
			addChapterInfoToDatabaseAndDownload(bookId, download_url,
					 chapterId, false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void ting_yun_infoNotExist() {
		String bookId = mBookInfo.getBookId();
		String bookinfo_url = WebParams.GET_BOOKINFO_FROMYUN_URL + bookId + File.separator 
			+ mBookInfo.getBookType();
		
		addBookInfoAndChapterInfoToDatabaseAndDownload(bookId, bookinfo_url, 
				mChapter.getRequestServerPath(), mChapter.getChapterId(), false);

	}

	private void ting_yun_infoNotExist_GPRS(String bookId, String bookinfo_url,
			String download_url, String chapterId) {
		addBookInfoAndChapterInfoToDatabaseAndDownload(bookId,
				bookinfo_url, download_url, chapterId, false);
	}
	private void ting_yun_infoNotExist_Wifi(String bookId, String bookinfo_url,
			String download_url, String chapterId) {
		try {
			Thread.sleep(wait_time);
			addBookInfoAndChapterInfoToDatabaseAndDownload(bookId,
					bookinfo_url, download_url, chapterId, false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加章节内容到数据库，就是tings的内容
	 * 
	 * @param bookId
	 * @param download_url
	 * @param chapterId
	 */
	private void addChapterInfoToDatabaseAndDownload(String bookId,
			String download_url, String chapterId, boolean fromWeiShuFang) {
		// A new Chapter replaces mChapter, so any other fields of the caller's chapter object are
		// not carried into the record.
		mChapter = new Chapter();
		mChapter.setChapterId(chapterId);
		mChapter.setBookId(bookId);
		String dirPathString = Utils.getAudioPath(mContext) + File.separator
				+ bookId;
		File file = new File(dirPathString);
		// mkdir creates only the last directory level, so the audio root returned by getAudioPath
		// must already exist for this to succeed.
		if (!file.exists()) {
			file.mkdir();
		}
		// The file name joins the book id and chapter id; for example, book "12" and chapter "3"
		// give "<audio>/12/12-3.mp3".
		mChapter.setFilePath(dirPathString + File.separator + bookId + "-"
				+ chapterId + ".mp3");
		mDataBaseAdapter.addChapterInfo(mChapter);
		addDownload(download_url, mChapter, fromWeiShuFang);
	}
	/**
	 * 添加一本son以及其内容到数据库
	 * 
	 * @param bookId
	 * @param bookinfo_url
	 * @param download_url
	 * @param chapterId
	 */
	private void addBookInfoAndChapterInfoToDatabaseAndDownload(String bookId,
			String bookinfo_url, String download_url, String chapterId, boolean fromWeiShuFang) {
		mBookInfo = new BookInfo();
		mBookInfo.setBookType(ConstantUtil.TING_BOOK_TYPE);
		mBookInfo.setBookId(bookId);
		// The book row is inserted already marked as downloading, and as a listen-book type,
		// before its info XML is fetched.
		mBookInfo.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOADING);
		mDataBaseAdapter.addBook(mBookInfo);

		DownloadParam downloadParam = new DownloadParam();
		downloadParam.setXmlType(XmlType.viewBookInfoByCode);
		downloadParam.setDownloadUrl(bookinfo_url);
		downloadParam.setRequestMethod("GET");
		startXmlDownload(downloadParam);
		
		// The chapter is created after the XML thread has started, so the book row already exists
		// when the chapter row is added.
		mChapter = new Chapter();
		mChapter.setChapterId(chapterId);
		mChapter.setBookId(bookId);
		
		String dirPathString = Utils.getAudioPath(mContext) + File.separator
		+ bookId;
		File file = new File(dirPathString);
		if (!file.exists()) {
			file.mkdir();
		}
		mChapter.setFilePath(dirPathString);

		mDataBaseAdapter.addChapterInfo(mChapter);
		addDownload(download_url, mChapter, fromWeiShuFang);
	}
	
	/*********************************************************************************
	 ******************************** 微书房 ***************************************
	 ********************************************************************************/
	public void downloadBookFromLocal(final int index, final String scanResult,
			BookInfo bookInfo, Chapter chapter) {
		// index is where the download key starts in scanResult, and the server part keeps only the
		// characters before index - 1. For example, a key at index 15 keeps the first 14
		// characters, dropping the 15th, such as a slash. index must be at least 1.
		final String url_server = scanResult.substring(0, index - 1);
		mBookInfo = bookInfo;
		mChapter = chapter;
		new Thread(new Runnable() {
			public void run() {
				// Servers are tried in order: the scanned host, then weishufangWifiIp on port
				// 55555, then weishufangWifiIpFromContent on port 55555. The first one that
				// answers is used.
				if (Utils.connectUrl(url_server)) { // 通过http://ip:55555进行连接
					downloadBookFromWeishufang(scanResult, index, url_server);
				} else {
					if (MyShelfActivityNew.weishufangWifiIp != null
							&& Utils.connectUrl("http://"
									+ MyShelfActivityNew.weishufangWifiIp + ":55555")) {
						// The scanned URL is rewritten to the reachable host, and the key index is
						// searched again, because the new prefix changes the key's position.
						String url = scanResult.replace(url_server, "http://"
								+ MyShelfActivityNew.weishufangWifiIp + ":55555");
						String url_server_new = "http://"
								+ MyShelfActivityNew.weishufangWifiIp + ":55555";
						int index_new = url.indexOf(MyShelfActivityNew.DOWNLOAD_KEY);
						downloadBookFromWeishufang(url, index_new, url_server_new);
					} else if (MyShelfActivityNew.weishufangWifiIpFromContent != null
							&& Utils.connectUrl("http://"
									+ MyShelfActivityNew.weishufangWifiIpFromContent
									+ ":55555")) {
						String url = scanResult.replace(url_server, "http://"
								+ MyShelfActivityNew.weishufangWifiIpFromContent
								+ ":55555");
						String url_server_new = "http://"
								+ MyShelfActivityNew.weishufangWifiIpFromContent + ":55555";
						int index_new = url.indexOf(MyShelfActivityNew.DOWNLOAD_KEY);
						downloadBookFromWeishufang(url, index_new, url_server_new);
					} else {
						// When no server is reachable, the user can cancel, which does nothing, or
						// go to wifi setup. Setup sets two static flags on MyShelfActivityNew and
						// sends HANDLE_ACTIVITY_WIFI_SETUP through arg1.
						controllerHandler.post(new Runnable() { public void run() { // 对话框须在主线程显示
						new AlertDialog.Builder(mContext)
								.setIcon(R.drawable.logo)
								.setTitle(mContext.getString(R.string.alert_title))
								.setMessage(
										mContext.getString(R.string.weishufang_error))
								.setNegativeButton(
										mContext.getString(R.string.dlg_button_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).setPositiveButton(
										mContext.getString(R.string.setup_wifi),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												MyShelfActivityNew.netSetupFlag = true;
												MyShelfActivityNew.weishufang_error = true;
												Message message = new Message();
												message.arg1 = MyShelfActivityNew.HANDLE_ACTIVITY_WIFI_SETUP;
												controllerHandler.sendMessage(message);
											}
										}).show();
						}});
					}
				}
			};
		}).start();
	}
	private void downloadBookFromWeishufang(String scanResult, int index, String url_server) {
		// The scanned address is requested once and its result is not checked; the download below
		// goes ahead either way.
		Utils.connectUrl(scanResult); // 先访问一次扫码得到的地址，结果不使用
		// The text after the key is split on "&", and fields 2 and 3 must start with "ext=" and
		// "name=". For example, "a&b&ext=pdf&name=X" with book id "7" gives file "7.pdf" and name
		// "X". Fewer than four fields throws.
		String bookInfoStr = scanResult
				.substring(MyShelfActivityNew.DOWNLOAD_KEY.length()
						+ index);
		String[] infos = bookInfoStr.split("&");
		String bookId = mBookInfo.getBookId();
		int bookType = mBookInfo.getBookType();
		if (bookType == ConstantUtil.BOOK_TYPE) {
			final String fileName = bookId
					+ "."
					+ infos[2].replace("ext=",
							"");
			final String bookName = infos[3].replace(
					"name=", "");
			final String bookCover = bookId + ".jpg";
			String bookFilePath = Utils.getBookPath(mContext)
					+ File.separator + fileName;
			// If the built file path resolves outside the book directory, the method returns
			// without adding a record, queuing a job or sending a message.
			if (!isInsideDir(Utils.getBookPath(mContext), bookFilePath)) {
				return;
			}
			String downloadUrl = url_server + "/resources_local/books/"
					+ fileName;
			// Name, path, cover and database row are set only for a book not yet stored; an
			// existing book keeps its stored data and only gets a new download job.
			if (!mBookInfo.isBookInfoExist()) {
				mBookInfo.setBookName(bookName);
				mBookInfo.setFilePath(bookFilePath);
				mBookInfo.setSmallLogo(url_server + "/resources_local/cover/"
						+ bookCover);
				if (mAsyncImageLoader == null) {
					mAsyncImageLoader = new AsyncImageLoader();
				} 
				// The callback holds the BookInfo as it is now, so a later overwrite of mBookInfo
				// does not redirect the thumb.
				final BookInfo bookTemp = mBookInfo;
				mAsyncImageLoader.loadDrawable(mBookInfo.getSmallLogo(), new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap bm) {
						mDataBaseAdapter.updateBookThumb(bookTemp.getBookId(), bm);
						bookTemp.setThumb(bm);
					}
				}); 
				mDataBaseAdapter.addBook(mBookInfo);
			}
			downloadReadBookFromWeishufang(downloadUrl, mBookInfo.isFileExist());
		} else {
			final String srcfileName = infos[2].replace(
					"ext=", "");
			// For audio, field 2 holds the source file name rather than an extension. For example,
			// book "7" and value "01.mp3" give the local file "7-01.mp3", while the URL keeps
			// "01.mp3".
			final String destfileName = bookId + "-" + srcfileName;
			final String bookName = infos[3].replace(
					"name=", "");
			final String bookCover = bookId + ".jpg";
			String dirPathString = Utils.getAudioPath(mContext)
					+ File.separator + bookId;
			if (!isInsideDir(dirPathString, dirPathString + File.separator + destfileName)) {
				return;
			}
			String downloadUrl = url_server + "/resources_local/tings/" + bookId + "/"
					+ srcfileName;
			// If the book is already stored, only a missing chapter row is added. Otherwise the
			// book row is added and the chapter row is added after it.
			if (mBookInfo.isBookInfoExist()) {
				if (!mChapter.isChapterInfoExist()) {
					mChapter.setBookId(bookId);
					File file = new File(dirPathString);
					if (!file.exists()) {
						file.mkdir();
					}
					mChapter.setFilePath(dirPathString
							+ File.separator + destfileName);
					mDataBaseAdapter.addChapterInfo(mChapter);
				}
				downloadTingBookFromWeishufang(downloadUrl, mChapter.isFileExist());
			} else {
				mBookInfo.setBookName(bookName);
				mBookInfo.setFilePath(dirPathString);
				mBookInfo.setSmallLogo(url_server + "/resources_local/cover/"
						+ bookCover);
				if (mAsyncImageLoader == null) {
					mAsyncImageLoader = new AsyncImageLoader();
				} 
				final BookInfo bookTemp = mBookInfo;
				// In this branch the cover callback updates only the database thumb, not the
				// in-memory BookInfo.
				mAsyncImageLoader.loadDrawable(mBookInfo.getSmallLogo(), new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap bm) {
						mDataBaseAdapter.updateBookThumb(bookTemp.getBookId(), bm);
					}
				}); 
				mDataBaseAdapter.addBook(mBookInfo);
				
				mChapter.setBookId(bookId);
				File file = new File(dirPathString);
				if (!file.exists()) {
					file.mkdir();
				}
				mChapter.setFilePath(dirPathString + File.separator
						+ destfileName);
				mDataBaseAdapter.addChapterInfo(mChapter);
				downloadTingBookFromWeishufang(downloadUrl, mChapter.isFileExist());
			}
		}
	}
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
	 * appended separator rejects the directory itself and also sibling directories with the same
	 * prefix, such as "books2" next to "books". An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dirPath, String filePath) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private void downloadReadBookFromWeishufang(String downloadUrl, boolean fileExist) {
		if(!fileExist){
			mDataBaseAdapter.updateBookDownloadSize(mBookInfo.getBookId(), 0);
			mBookInfo.setDownloadSize(0);
		}
		// The true flag marks a job from the local server, so addDownload attaches no session
		// cookie.
		addDownload(downloadUrl, mBookInfo, true);
	}
	private void downloadTingBookFromWeishufang(String downloadUrl, boolean fileExist) {
		if(!fileExist){
			mDataBaseAdapter.updateChapterFileSize(mChapter.getBookId(), mChapter.getChapterId(), 0);
			mChapter.setDownloadSize(0);
		}
		addDownload(downloadUrl, mChapter, true);
	}  
	
	
	/**
	 * Only reading books are handled: the download URL is the base plus the id, the separator and
	 * the type, and it goes through the same network check as downloadReadBookFromYun. Any other
	 * type returns without doing anything.
	 */
	public void downloadLocalBookFromYun(BookInfo bookInfo, Chapter chapter){
		int type = bookInfo.getBookType();
		String bookId = bookInfo.getBookId();
		if (type == ConstantUtil.BOOK_TYPE){
			String download_url = WebParams.DOWNLOAD_FROMYUN_URL + bookId
					+ File.separator + type;
			bookInfo.setRequestServerPath(download_url);
			downloadReadBookFromYun(bookInfo);
		}
	}
}
