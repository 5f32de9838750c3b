/*
 * Main shelf screen: it shows recent books, all books and the download manager as three pages of a
 * ViewPager, and starts and binds DownloadService. A scanned string arrives in onActivityResult,
 * and download() sorts it into a cloud link, a key-prefixed code or a local-network URL.
 * downloadFromYun and downloadFromLAN then look the book and chapter up in the database, skip
 * files already on disk, and hand the rest to DownloadController. The controller reports back
 * through controllerHandler, which shows toasts, toggles the progress dialog or passes
 * DownloadInfo to the service binder. The static netSetupFlag and the field mUrl let a download
 * resume after the user returns from Wi-Fi settings.
 */
package com.open.openteach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.parser.Host;
import com.open.openteach.parser.PullHost;
import com.open.openteach.utils.ConstantUtil;
import com.open.openteach.utils.HandlerParams;
import com.open.openteach.utils.Utils;
import com.open.openteach.utils.WebParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * 书架主界面
 */
public class MyShelfActivityNew extends Activity implements
		View.OnTouchListener, GestureDetector.OnGestureListener, AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Scan results starting with this prefix are cloud links whose last two path segments are the
	 * book id and the chapter id.
	 */
	public static final String BASE_URL = "http://cloud.shelf.example/";
	public static final String PING_URL = "cloud.shelf.example";
	/**
	 * Marks the query part of a code, either at the very start of the scanned string or inside a
	 * local-network URL, followed by &-separated fields.
	 */
	public static final String DOWNLOAD_KEY = "download.aspx?";
	/**
	 * Values read from msg.arg1 in the default branch of controllerHandler;
	 * HANDLE_ACTIVITY_WIFI_SETUP is also used as the request code for the Wi-Fi settings screen.
	 */
	public static final int HANDLE_PROGRESS_SHOW = 0x01;
	public static final int HANDLE_PROGRESS_HIDE = 0x02;
	public static final int HANDLE_ACTIVITY_WIFI_SETUP = 0x03;

	
	/**
	 * Set when the user chooses to open Wi-Fi settings; onResume clears it and calls
	 * download(null) to retry the scan stored in mUrl.
	 */
	public static boolean netSetupFlag = false;
	/**
	 * When true and the device is not on the local network, downloadFromLAN goes straight to the
	 * cloud download without asking the user.
	 */
	public static boolean weishufang_error = false;
	public static String weishufangWifiIp = null;
	public static String weishufangWifiIpFromContent = null;
	
	static final int RECEIVE_LENGTH = 1024;
	/**
	 * True between onPause and the next onResume.
	 */
	public static boolean pause = false;
	static String multicastHost = "224.0.0.1";
	/**
	 * Assigned in onServiceConnected; controllerHandler uses it to queue downloads.
	 */
	public static DownloadService.DownloadBinder binder;
	private MyApplication app;
	
	private DataBaseAdapter mDataBaseAdapter;
	private DownloadCompleteReceiver mDownloadCompleteReceiver;
	private SharedPreferences sp;
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	private int screen_width;
	/**
	 * X position of the indicator bar under the second title, which is half the screen width.
	 */
	private int left1 ;
	/**
	 * Bar half the screen wide and 3 px tall; OnContentPageChangeListener moves it under the
	 * selected title.
	 */
	private ImageView state_line;// 头标
	private LinearLayout layout_left;//触摸处理标题layout
	/**
	 * Last scanned string, kept so that download(null) can run it again after Wi-Fi setup; it
	 * starts as "".
	 */
	private String mUrl="";
	private DownloadController mDownloadController = null;
	private ImageButton mWebButton,mSearchButton;
	private ViewPager contentViewPager;
	private TextView recentlyTextView, bookTextView;
	/**
	 * Order matters: index 0 is the recent page, 1 the books page and the last one the download
	 * manager, and the callbacks below pick pages by these positions.
	 */
	private List<PageViewContent> mPageViewContents;
	private MyPagerAdapter myPagerAdapter;
	private IconCache mIconCache;
	private ProgressDialog mProgressDialog ;
	
	//for book open status changed
	public interface OnBookOpenStatusChangedListener {
		void onBookOpened(BookInfo bookInfo);
	}
	/**
	 * When a book is opened, the recent page at index 0 refreshes with it; the null check covers
	 * calls made before initViewPager has run.
	 */
	private OnBookOpenStatusChangedListener mBookOpenStatusListener = new OnBookOpenStatusChangedListener() {

		@Override
		public void onBookOpened(BookInfo bookInfo) {
			if(mPageViewContents != null) {
				PageViewContent recentlyPageViewContent = mPageViewContents.get(0);
				recentlyPageViewContent.refreshData(bookInfo);
			}
		}
	};

	/**
	 * Shows "OK" when arg1 is 1 and "FAIL" for any other value.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(MyShelfActivityNew.this, msg.arg1 == 1 ? "OK" : "FAIL", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Order matters: the database adapter must exist before the views and the controller, and the
	 * views must exist before the receiver, which keeps references to the page list and the pager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf);
		Log.i("LH", "UUID = "+getUUID());

		sp=getSharedPreferences("user",MODE_PRIVATE);

		// 取得服务器地址与端口
		try {
			// Every host read from config.txt overwrites MyApplication.Ip and Port, so the last
			// entry wins; an empty list leaves both unchanged, and any failure is only logged.
			ArrayList<Host> list = PullHost
					.findAll(Utils.getBookPath(this) + "/config.txt");
			for (Host host : list) {
				MyApplication.Ip = host.getIp();
				MyApplication.Port = host.getPort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i("lh", "http://203.0.113.175:80");
		
		/* 初始化头标 */
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		screen_width  = mDisplayMetrics.widthPixels;
		state_line = (ImageView) findViewById(R.id.state_line);
		// The two titles share the width, so on a 720 px screen the bar is 360 px wide and left1
		// is 360.
		state_line.setLayoutParams(  
			    new RelativeLayout.LayoutParams(screen_width/2, 3));  
		
		left1 = screen_width/2;
		
		// On API levels above 9 the thread policy is replaced by one that permits all operations,
		// so disk or network work on the main thread is not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Started as well as bound, so the service keeps running after onDestroy unbinds it; conn
		// receives the binder.
		Intent intent = new Intent(MyShelfActivityNew.this, DownloadService.class);
		startService(intent);
		bindService(intent, conn, BIND_AUTO_CREATE);
		
		initDatabaseAndBooks();
		initViews();
		setListeners();
		
		// Gets the database adapter, the page list and the pager; it is unregistered in onDestroy.
		mDownloadCompleteReceiver = new DownloadCompleteReceiver(mDataBaseAdapter, mPageViewContents, contentViewPager);
		registerReceiver(mDownloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
		
		// The controller reports results and errors back through controllerHandler.
		mDownloadController = new DownloadController(this, mDataBaseAdapter, controllerHandler);
		//检测网络状态
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Runs one second after onCreate, through a Handler posting on the main thread.
				Intent netStateIntent = new Intent(MyShelfActivityNew.this,NetStateService.class);
				startService(netStateIntent);
			}
		}, 1000);

	}
	
	/**
	 * Deletes plain files in the decryption directory while leaving subdirectories, clears pause,
	 * and retries a pending download after a return from Wi-Fi settings.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		File file = Utils.getDecDir(this);
		// listFiles returns null when the path is not a directory or cannot be read, hence the
		// check.
		File[] bookfiles = file.listFiles();
		if (bookfiles != null) {
			for (int i = 0; i < bookfiles.length; ++i) {
				if (bookfiles[i].isFile())
					bookfiles[i].delete();
			}
		}
		pause = false;
	
		// For example, the user picks "setup Wi-Fi" in downloadFromLAN, netSetupFlag becomes true,
		// and on return download(null) reuses mUrl.
		if (netSetupFlag) {
			netSetupFlag = false;
			download(null);
		}

	}

	/**
	 * Casts page 0 to RecentlyPageViewContent, which relies on the order set in initViewPager.
	 */
	public void deleteRefresh(List<BookInfo> books){
		((RecentlyPageViewContent)mPageViewContents.get(0)).deleteRefresh(books);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

	/**
	 * Copies the database asset to the app's database path and config.txt into the Books folder
	 * under the download directory before the DataBaseAdapter is created.
	 */
	private void initDatabaseAndBooks() {
		//初始化数据库
		Utils.copyFileFromAssets(this, "OpenTeach.db", getDatabasePath("OpenTeach.db").getAbsolutePath());
		//复制config文件到/sdcard/openteach/Books下
		String bookDir = Utils.checkDownloadDir(MyShelfActivityNew.this).getAbsolutePath() + "/Books";
		Utils.copyFileFromAssets(this, "config.txt", String.format("%s/config.txt", bookDir));
		//初始化数据库操作类
		mDataBaseAdapter = new DataBaseAdapter(this);
	}

	/**
	 * The IconCache is created before initViewPager because the pages take it in their
	 * constructors.
	 */
	private void initViews() {
		mIconCache = new IconCache(this);
		mWebButton = (ImageButton)findViewById(R.id.btn_web);
		mSearchButton = (ImageButton)findViewById(R.id.btn_ser);
		initViewPager();
		layout_left = (LinearLayout)findViewById(R.id.layout_left);
	}
	
	private void setListeners() {
		mWebButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		layout_left.setOnTouchListener(this);
	}

	/**
	 * Opens the login screen or the search screen, each with a fade transition.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_web:
			Intent intent = new Intent(MyShelfActivityNew.this,	LoginNew.class);// 创建一个意图
			startActivity(intent);// 启动Activity 
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.btn_ser:
			Intent intent2 = new Intent(MyShelfActivityNew.this,SearchActivity.class);// 创建一个意图
			startActivity(intent2);// 启动Activity 
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
	}

	/**
	 * Only pages 0 and 1 have title views; the download manager page at index 2 has none.
	 */
	private void initViewPager() {
		initTitleTextView();
		contentViewPager = (ViewPager)findViewById(R.id.pager_content);
		mPageViewContents = new ArrayList<PageViewContent>();
		mPageViewContents.add(new RecentlyPageViewContent(this, mIconCache, mBookOpenStatusListener));
		mPageViewContents.add(new BooksPageViewContent(this, mIconCache, 0, mBookOpenStatusListener));
		// Receives the current value of the static binder.
		mPageViewContents.add(new DownloadManagerPageView(this, binder));
		myPagerAdapter = new MyPagerAdapter();
		contentViewPager.setAdapter(myPagerAdapter);
		contentViewPager.setCurrentItem(0);
		contentViewPager.setOnPageChangeListener(new OnContentPageChangeListener());
	}

	private void initTitleTextView() {
		recentlyTextView = (TextView)findViewById(R.id.text_recently);
		bookTextView = (TextView)findViewById(R.id.text_books);
		recentlyTextView.setOnClickListener(new TitleOnClickListener(0));
		bookTextView.setOnClickListener(new TitleOnClickListener(1));
	}

	public IconCache getIconCache() {
		return mIconCache;
	}

	/**
	 * Unbinds conn; the receiver is unregistered only when it was created.
	 */
	@Override
	protected void onDestroy() {
		unbindService(conn);
		if(mDownloadCompleteReceiver != null) {
			unregisterReceiver(mDownloadCompleteReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * On connect it stores the binder and registers five callbacks: begin, progress and failure go
	 * to the page now shown, completion goes to every page, and additions to the download list go
	 * to the last page.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.DownloadBinder) service;
			binder.setOnBeginDownload(new DownloadService.OnBeginDownload() {
				
				@Override
				public void onBeginDownload(Object object) {
					if(mPageViewContents != null) {
						PageViewContent booksPageViewContent = mPageViewContents
								.get(contentViewPager.getCurrentItem());
						booksPageViewContent.beginDownload((DownloadInfo)object);
					}
				}
			});
			binder.setOnDownloadComplete(new DownloadService.OnDownloadComplete() {
				
				@Override
				public void onDownloadComplete(Object object) {
					if(mPageViewContents != null) {
						// Every page is told, so each one can refresh its list.
						for(PageViewContent pageViewContent : mPageViewContents) {
							pageViewContent.downloadComplete((DownloadInfo)object);
						}
					}
				}
			});
			binder.setOnProgressUpdate(new DownloadService.OnProgressUpdate() {
				
				@Override
				public void onProgressUpdate(Object object, int progress) {
					if(mPageViewContents != null) {
						PageViewContent booksPageViewContent = mPageViewContents
								.get(contentViewPager.getCurrentItem());
						booksPageViewContent.updateProgress((DownloadInfo)object, progress);
					}
				}
			});
			binder.setOnDownloadFailed(new DownloadService.OnDownloadFailed() {
				
				@Override
				public void onDownloadFailed(Object object) {
					if(mPageViewContents != null) {
						PageViewContent booksPageViewContent = mPageViewContents
								.get(contentViewPager.getCurrentItem());
						booksPageViewContent.downloadFailed((DownloadInfo)object);
					}
				}
			});
			binder.setOnAddDownloadList(new DownloadService.OnAddDownloadList() {
				
				@Override
				public void addDownloadList(Object list, String loadingState) {
					if(mPageViewContents != null) {
						PageViewContent booksPageViewContent = mPageViewContents
								.get(mPageViewContents.size() - 1);
						booksPageViewContent.addDownloadInfo((DownloadInfo)list, loadingState);
					}
				}
			});
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed by returning true, so the activity does not finish by default;
		// "退出" finishes it and ends the process, "取消" only closes the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						//点击确定退出，结束所有的activity
						MyShelfActivityNew.this.finish();
						System.exit(0);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			AlertDialog.Builder builder = ConstantUtil.createAlertDialog(this, R.drawable.logo, "确认退出？", null);
			builder.setPositiveButton("退出", exitDialogListener);
			builder.setNegativeButton("取消", exitDialogListener);
			builder.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any RESULT_OK result is treated as a scan; with a
		// null intent, download(null) reuses mUrl.
		if(resultCode == RESULT_OK) {
			try {
				download(data);
			} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
				// A non-numeric booktype, or an ext= value without a dot.
				Toast.makeText(this, getString(R.string.invalid_zxing), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * For example, a BASE_URL link ending in /B7/0 gives bookId "B7" and chapterId "0", so
	 * BOOK_TYPE; any other last segment gives TING_BOOK_TYPE with that segment as the chapter id.
	 */
	private void download(Intent data) {
		String scanResult = null;
		if(data != null) {
			// The result intent must carry a "result" extra; the scan is kept in mUrl for a later
			// retry.
			scanResult = data.getExtras().getString("result");
			mUrl = scanResult;
		} else {
			// With no earlier scan, mUrl is "", which matches none of the prefixes and ends in the
			// invalid_zxing toast.
			scanResult = mUrl;
		}
		
		if (scanResult.startsWith(BASE_URL)) {
			//云端下载
			String[] contentArray = scanResult.split("/");
			String chapterId = contentArray[contentArray.length - 1];
			int bookType;
			if(chapterId.equals("0")) {
				bookType = ConstantUtil.BOOK_TYPE;
			} else {
				bookType = ConstantUtil.TING_BOOK_TYPE;
			}
			String bookId = contentArray[contentArray.length - 2];
			downloadFromYun(bookType, bookId, scanResult, chapterId);
		} else if(scanResult.startsWith(DOWNLOAD_KEY)) {
			// Only a code with exactly four &-separated fields is handled; anything else is
			// silently ignored here. Field 0 must be "id=..." and field 1 "booktype=<int>". A
			// non-numeric booktype makes Integer.valueOf throw; onActivityResult shows invalid_zxing.
			String[] infos = scanResult.substring(DOWNLOAD_KEY.length()).split("&");
			if(infos.length == 4) {
				// For example, "download.aspx?id=42&booktype=0&ext=a&b" gives bookId "42" and
				// bookType 0, a URL of DOWNLOAD_FROMYUN_URL plus "42", a separator and "0", and a
				// null chapterId.
				String bookId = infos[0].replace("id=", "");
				int bookType = Integer.valueOf(infos[1].replace("booktype=", ""));
				String download_url = WebParams.DOWNLOAD_FROMYUN_URL + bookId + File.separator + bookType;
				String chapterId = null;
				downloadFromYun(bookType, bookId, download_url, chapterId);
			}
		} else if (scanResult.startsWith("http://10.")
				|| scanResult.startsWith("http://172.")
				|| scanResult.startsWith("http://192.168.")) {
			//微书坊下载
			int index = scanResult.indexOf(DOWNLOAD_KEY);
			if(index <= 0) {
				Toast.makeText(this, getString(R.string.getinfo_error), Toast.LENGTH_SHORT).show();
			} else {
				String []infos = scanResult.substring(index+DOWNLOAD_KEY.length()).split("&");
				if (infos.length == 4) {
					// Unlike the other branches, the book id is upper-cased here.
					String bookId= infos[0].replace("id=", "").toUpperCase();
					int bookType= Integer.valueOf(infos[1].replace("booktype=", ""));
					String chapterId= null;
					// Only listening books take a chapter id; for example, "ext=7.mp3" becomes
					// chapter "7", because everything from the last dot is cut off.
					if(ConstantUtil.TING_BOOK_TYPE == bookType) {
						chapterId = infos[2].replace("ext=", "");
						chapterId = chapterId.substring(0, chapterId.lastIndexOf("."));
					}
					// index is passed on so the controller can find the key within scanResult.
					downloadFromLAN(index, scanResult, bookId, bookType, chapterId);
				} else {
					Toast.makeText(this, getString(R.string.invalid_zxing), Toast.LENGTH_LONG).show();
				}
				
			}
		} else {
			Toast.makeText(this, getString(R.string.invalid_zxing), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Resolves the book (and for listening books the chapter), then picks the source: the local
	 * network when Utils.isWeishufang is true, the cloud when weishufang_error is set, and
	 * otherwise a dialog that lets the user choose. For any other bookType neither branch runs, so
	 * bookInfo stays as returned by the lookup and chapter stays null.
	 */
	private void downloadFromLAN(int index, String scanResult, String bookId, int bookType, String chapterId) {
		boolean fileExist = false;
		BookInfo bookInfo = mDataBaseAdapter.getBookInfobyBookId(bookId);
		//查询书的信息
		Chapter chapter = null;
		// Reading books (type 0) get a BookInfo built here; listening books (type 1) also get the
		// Chapter named by chapterId.
		if(bookType == ConstantUtil.BOOK_TYPE) {//阅读
			if(bookInfo != null) {//书已存在
				// chapter is still null here, so the book's own filePath is checked.
				fileExist = isBookFileExist(bookInfo, chapter);
				bookInfo.setBookInfoExist(true);
				if(fileExist && bookInfo.getDownloadState() == ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD) {//文件已下载完成
					//不需要下载，直接返回提示
					Toast.makeText(this, getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {//书不存在，新建BookInfo信息
				bookInfo = new BookInfo();
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
				bookInfo.setBookInfoExist(false);
			}
			// Stays false for a new book.
			bookInfo.setFileExist(fileExist);
		} else if(bookType == ConstantUtil.TING_BOOK_TYPE) {//听书
			bookInfo = storedOrNewBook(bookInfo, bookId, bookType);
			chapter = chapterToDownload(bookInfo, chapterId);
			if(chapter == null) {//文件已下载完成
				return;
			}
		}
		if(Utils.isWeishufang(MyShelfActivityNew.this)) {
			mDownloadController.downloadBookFromLocal(index, scanResult, bookInfo, chapter);
		}
		else if(weishufang_error){
			mDownloadController.downloadLocalBookFromYun(bookInfo, chapter);
		}
		else {
			// Copies into final locals so the dialog listener can use them.
			final BookInfo bookInfo_temp = bookInfo;
			final Chapter chapter_temp = chapter;
			AlertDialog.Builder builder = ConstantUtil.createAlertDialog(this, R.drawable.logo, getString(R.string.alert_title),
						getString(R.string.select_weishufang));
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Retried in onResume through netSetupFlag and mUrl once the user returns
						// from settings.
						netSetupFlag = true;
						startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS),2);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// "Continue download" fetches the same book or chapter from the cloud
						// instead.
						mDownloadController.downloadLocalBookFromYun(bookInfo_temp, chapter_temp);
						break;
					}
				}
			};
			builder.setPositiveButton(getString(R.string.setup_wifi), dialogListener)
				   .setNegativeButton(getString(R.string.continue_download), dialogListener)
				   .create().show();
		}
	}

	/**
	 * Skips a reading book that is already complete, then sends it with its request path to
	 * downloadReadBookFromYun; for a listening book the path goes on the chapter and the call is
	 * downloadTingsFromYun. Any other bookType does nothing.
	 */
	private void downloadFromYun(int bookType, String bookId, String download_url, String chapterId) {
		boolean fileExist = false;
		
		Chapter chapter;
		BookInfo bookInfo = mDataBaseAdapter.getBookInfobyBookId(bookId);
		//查询书的信息
		if(bookType == ConstantUtil.BOOK_TYPE) {//阅读从云下载
			if(bookInfo != null) {//书已存在
				bookInfo.setBookInfoExist(true);
				fileExist = isBookFileExist(bookInfo, null);
				if(fileExist && bookInfo.getDownloadState() == ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD) {//文件已下载完成
					//不需要下载，直接返回提示
					Toast.makeText(this, getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {//书不存在，新建BookInfo信息
				bookInfo = new BookInfo();
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
				bookInfo.setBookInfoExist(false);
			}
			bookInfo.setFileExist(fileExist);
			bookInfo.setRequestServerPath(download_url);
			mDownloadController.downloadReadBookFromYun(bookInfo);
		}//听书从云下载
		else if (bookType == ConstantUtil.TING_BOOK_TYPE) {
			bookInfo = storedOrNewBook(bookInfo, bookId, bookType);
			chapter = chapterToDownload(bookInfo, chapterId);
			if(chapter == null) {//文件已下载完成
				return;
			}
			chapter.setRequestServerPath(download_url);
			mDownloadController.downloadTingsFromYun(bookInfo, chapter);
		}
		
	
	}

	/**
	 * The stored book marked as existing, or a new BookInfo for bookId when none is stored.
	 */
	private BookInfo storedOrNewBook(BookInfo bookInfo, String bookId, int bookType) {
		// The existence flag set here decides, in chapterToDownload, whether the database is
		// queried for the chapter.
		if(bookInfo != null) {//书已存在
			bookInfo.setBookInfoExist(true);
		} else {//书不存在，新建BookInfo信息
			bookInfo = new BookInfo();
			bookInfo.setBookId(bookId);
			bookInfo.setBookType(bookType);
			bookInfo.setBookInfoExist(false);
		}
		return bookInfo;
	}

	/**
	 * The chapter named by chapterId, looked up when its book is stored, else a new Chapter. For
	 * listening books, completeness is checked per chapter: when the chapter's state is 2 and its
	 * mp3 file is there, this shows no_need_download and returns null.
	 */
	private Chapter chapterToDownload(BookInfo bookInfo, String chapterId) {
		boolean fileExist = false;
		Chapter chapter = null;
		// A new book has no stored chapters, so the query is skipped and a fresh Chapter is built.
		if(bookInfo.isBookInfoExist()) {
			chapter = mDataBaseAdapter.getChapterInfoById(bookInfo.getBookId(), chapterId);
		}
		if(chapter != null) {
			chapter.setChapterInfoExist(true);
			fileExist = isBookFileExist(bookInfo, chapter);
			if(fileExist && chapter.getDownloadState() == ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD) {//文件已下载完成
				//不需要下载，直接返回提示
				Toast.makeText(this, getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
				return null;
			}
		} else {
			chapter = new Chapter();
			chapter.setChapterInfoExist(false);
			chapter.setChapterId(chapterId);
		}
		// A stored chapter whose file is missing comes back with fileExist false even when its
		// state says downloaded, so it is downloaded again.
		chapter.setFileExist(fileExist);
		return chapter;
	}

	/**
	 * A chapter's filePath is checked when it is itself a file (a chapter already downloaded or
	 * under way); otherwise its file is expected at <chapter filePath>/<chapterId>.mp3. Without a
	 * chapter, the book's filePath itself is checked.
	 */
	private boolean isBookFileExist(BookInfo bookInfo, Chapter chapter) {
		boolean fileExist = false;
		File file;
		//判断文件是否存在
		if(chapter != null) {
			file = new File(chapter.getFilePath());
			// For example, when filePath is the directory "dir", the file checked is "dir/3.mp3"
			// for chapter "3".
			if(!file.isFile()) {
				file = new File(chapter.getFilePath() + File.separator + chapter.getChapterId() + ".mp3");
			}
			// exists() is also true for a directory, and the book check below relies on the same
			// behavior.
			if(file.exists()) {
				fileExist = true;
			}
		} else {
			file = new File(bookInfo.getFilePath());
			if(file.exists()) {
				fileExist = true;
			}
		}
		return fileExist;
	}
	/**
	 * 显示ProgressDialog.
	 */
	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			
			
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		mProgressDialog.setContentView(R.layout.custom_progressbar);
	}

	/**
	 * 关闭ProgressDialog.
	 */
	public void hideProgressDialog() {
		// Does nothing when the dialog was never shown.
		if (mProgressDialog != null)
		mProgressDialog.dismiss();
	}
	
	/**
	 * Known what codes show a toast, and HANDLER_ADD_DOWNLOAD_WHAT also queues msg.obj as a
	 * DownloadInfo on the binder. Other messages are sorted by arg1: HANDLE_PROGRESS_SHOW shows
	 * the dialog, HANDLE_PROGRESS_HIDE hides it, and HANDLE_ACTIVITY_WIFI_SETUP opens Wi-Fi
	 * settings with that request code.
	 */
	public Handler controllerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HandlerParams.HANDLER_DOWNLOAD_FAILED_WHAT:
				Toast.makeText(MyShelfActivityNew.this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
				break;
			case HandlerParams.HANDLER_ADD_DOWNLOAD_WHAT:
				Toast.makeText(MyShelfActivityNew.this, getString(R.string.add_download), Toast.LENGTH_SHORT).show();
				DownloadInfo downloadInfo = (DownloadInfo)msg.obj;
				binder.addDownload(downloadInfo);
				break;
			case HandlerParams.HANDLER_DOWNLOAD_CANCELED_WHAT:
				Toast.makeText(MyShelfActivityNew.this, getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
				break;
			case HandlerParams.HANDLER_NETWORK_ERROR_WHAT:
				Toast.makeText(MyShelfActivityNew.this, getString(R.string.net_connection_error), Toast.LENGTH_SHORT).show();
				break;
			case HandlerParams.HANDLER_GETBOOKINFO_ERROR_WHAT:
				Toast.makeText(MyShelfActivityNew.this, getString(R.string.getinfo_error), Toast.LENGTH_SHORT).show();
				break;
			case HandlerParams.HANDLER_INVALID_ZXING:
				Toast.makeText(MyShelfActivityNew.this, getString(R.string.invalid_zxing), Toast.LENGTH_LONG).show();
				break;
			default:
				// 其余消息按arg1处理进度框与WiFi设置
				switch(msg.arg1){
				case HANDLE_PROGRESS_SHOW:
					showProgressDialog();
					break;

				case HANDLE_PROGRESS_HIDE:
					hideProgressDialog();
					break;

				case HANDLE_ACTIVITY_WIFI_SETUP:
					startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS),HANDLE_ACTIVITY_WIFI_SETUP);
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * The pages are the PageViewContent views themselves, so isViewFromObject compares by
	 * identity; saveState returns null, so nothing is restored.
	 */
	public class MyPagerAdapter extends PagerAdapter{  
        @Override  
        public void destroyItem(View container, int position, Object object) {  
            ((ViewPager) container).removeView((View)object);  
        }  
        @Override  
        public void finishUpdate(View container) {  
        }  
      
        @Override  
        public int getCount() {  
            return mPageViewContents.size();  
        }  
          
        @Override  
        public int getItemPosition(Object object) {  
            return super.getItemPosition(object);
        }  
      
        @Override  
        public View instantiateItem(View viewPager, int position) {  
            ViewPager pViewPager = (ViewPager) viewPager;  
            PageViewContent myView = mPageViewContents.get(position);  
            // The same view instance is added again every time the page is instantiated, so it
            // must have been removed in destroyItem first.
            pViewPager.addView(myView);
            return mPageViewContents.get(position);  
        }  
      
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view == object;  
        }  
          
        @Override  
        public void restoreState(Parcelable state, ClassLoader loader) {  
        }  
      
        @Override  
        public Parcelable saveState() {  
            return null;  
        }  
          
        @Override  
        public void startUpdate(View container) {  
          
        }  
      
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
            ViewPager pViewPager = (ViewPager) container; 
            // Removes by position from the fixed page list.
            pViewPager.removeView(mPageViewContents.get(position));  
        }  
      
    }  
	
	/**
	 * Snaps the bar to x 0 for page 0 and to left1 for page 1, and drags it in proportion while
	 * the user scrolls.
	 */
	public class OnContentPageChangeListener implements ViewPager.OnPageChangeListener {

		int one = offset * 2 + bmpW;// 页卡1/0 -> 页卡2 偏移量
		int zero = 0;
		private boolean scrolling;
		@Override
		public void onPageSelected(int position) {
			 switch (position) {
	            case 0:
	            	// Jumps only when coming from the other titled page; page 2 does not move the
	            	// bar.
	            	if (currIndex == 1) {
	            		state_line.setX(0);
					}
	            	
	                break;
	            case 1:
	            	if (currIndex == 0) {
	            		state_line.setX(left1);
					} 
	           
	            	
	                break;
	        }
			currIndex = position;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// For example, on a 720 px screen, half a scroll from page 0 puts the bar at 0.5 * 720
			// / 2 = 180.
			if(position == 0){
				// positionOffset is the scroll fraction of page 0, from 0 to 1.
				state_line.setX(positionOffset*screen_width/2);
			}else if(position == 1 && scrolling ){
				// From page 1, only while scrolling: an offset of 0.25 on 720 px gives 360 + 90 =
				// 450, moving the bar toward the download page.
				state_line.setX(screen_width/2+positionOffset*screen_width/2);
			}
			
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			// scrolling is true while the pager is being dragged or is settling, and false once it is
			// idle.
			if(state != ViewPager.SCROLL_STATE_IDLE){
				scrolling = true;
			}else{
				scrolling = false;
			}
			
		}

	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returns false, so touches on layout_left are not consumed.
		return false;
	}
	
	
	class AsynMove extends AsyncTask<Integer, Integer, Void>
	{
		@Override
		protected Void doInBackground(Integer... params)
		{
			
			return null;
		}
		
	}

	/**
	 * Each title gets its page index, 0 or 1, and a tap switches the pager to it.
	 */
	public class TitleOnClickListener implements View.OnClickListener {
		private int index=0;
		
		public TitleOnClickListener(int i){
			index=i;
		}
		@Override
		public void onClick(View v) {
			contentViewPager.setCurrentItem(index);
		}
	};
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
 
	@Override
	public void onLongPress(MotionEvent arg0) {
	}
 
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float arg2,
			float distanceY) {
		return false;
	}
 
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
 
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share sends plain text with the apk link formatted into share_text; About shows the
	 * versionName in a dialog without a title. Both cases return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_share:
			Intent intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title)); 
			intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text), "http://apk.shelf.example/android/apk/Latest_wsf.apk")); 
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case R.id.menu_about:
			Dialog customDialog = new Dialog(this);
			customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			customDialog.setContentView(R.layout.about_dialog_app);
			final TextView versionView = (TextView)customDialog.findViewById(R.id.version);
			try {
				// If the package lookup fails, the error is only logged and the text from the
				// layout stays.
				versionView.setText(String.format(getString(R.string.app_version), getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			customDialog.show();
			break;
		}
		return false;
	}
	
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		return super.openOrCreateDatabase(name, mode, factory);
	}
	
	/**
	 * Builds the UUID from hashes: the high 64 bits come from androidId.hashCode(), and the low
	 * bits from the device id hash shifted left 32 and ORed with the SIM serial hash.
	 */
	public String getUUID() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService( TELEPHONY_SERVICE ); 
		// Concatenating with "" turns a null value into the text "null", so a missing id still
		// hashes.
		String tmDevice = "" + tm.getDeviceId();  
		String tmSerial = "" + tm.getSimSerialNumber();  
		String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),  android.provider.Settings.Secure.ANDROID_ID);  
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());  
		String deviceId = deviceUuid.toString(); 
		
		return deviceId;
	}
	
}
