/*
 * Handles the system's download-complete broadcast by looking up the finished download by its id.
 * On success it marks the matching book or audio chapter as downloaded in the database, then
 * refreshes the page the view pager is showing. Failed and paused downloads only get a toast that
 * explains DownloadManager's reason code. The database adapter, page list and pager are handed in
 * by the code that registers the receiver and are shared with it.
 */
package com.open.openteach;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.open.openteach.utils.ConstantUtil;

import java.util.List;
import java.util.Locale;

/**
 * 接收DownloadManager的下载状态消息
 */
class DownloadCompleteReceiver extends BroadcastReceiver {
	private DataBaseAdapter mDataBaseAdapter;
	/**
	 * May be null, in which case the database is still updated but no page is refreshed.
	 */
	private List<PageViewContent> mPageViewContents;
	private ViewPager contentViewPager;
	public
	DownloadCompleteReceiver(DataBaseAdapter dataBaseAdapter ,List<PageViewContent> pageViewContents , ViewPager viewPager) {
		mDataBaseAdapter = dataBaseAdapter;
		mPageViewContents = pageViewContents;
		contentViewPager = viewPager;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// Falls back to 0 when the broadcast carries no download id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);
			// When no row matches, none of the branches runs, and the cursor is still closed at
			// the end.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
					// The title encodes the target: books are named bookId.ext and audio chapters
					// bookId-chapterId.mp3. The lowercased form is what gets parsed.
					String fileName = c.getString(columnIndex).toLowerCase(Locale.getDefault());
					if(!fileName.endsWith(".mp3")) {
						int index = fileName.lastIndexOf(".");
						// For example, "1024.pdf" gives bookId "1024". The title must contain a
						// '.' for this substring to work.
						String bookId = fileName.substring(0, index);
						mDataBaseAdapter.updateBookDownloadState(bookId ,ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
					} else {
						int index = fileName.indexOf("-");
						// For example, "1024-3.mp3" has its first '-' at index 4, giving bookId
						// "1024" and chapterId "3" (the text between the dash and the last dot).
						String bookId = fileName.substring(0, index);
						int dotIndex = fileName.lastIndexOf(".");
						String chapterId = fileName.substring(index+1,dotIndex);
						mDataBaseAdapter.updateChapterDownloadState(bookId , chapterId , ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
					}
					Toast.makeText(context, context.getString(R.string.download_success), Toast.LENGTH_SHORT).show();
					if(mPageViewContents !=null) {
						// Only the page at the pager's current index reloads, so that index must
						// be valid in mPageViewContents.
						mPageViewContents.get(contentViewPager.getCurrentItem()).refreshData(null);  //更新界面资源管理文件状态
					}
				}
				
				else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
					String msg = "下载失败,";
					// Reason codes outside the listed constants fall through to the default
					// "unknown" text.
					columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int reason = c.getInt(columnIndex);
					switch(reason) {
					case DownloadManager.ERROR_CANNOT_RESUME:
						msg += "不能够继续，由于一些其他原因。";
						break;
					case DownloadManager.ERROR_DEVICE_NOT_FOUND:
						msg += "外部存储设备没有找到，比如SD卡没有插入。";
						break;
					case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
						msg += "要下载的文件已经存在了，不会覆盖已经存在的文件，所以如果需要重新下载，请先删除以前的文件.";
						break;
					case DownloadManager.ERROR_FILE_ERROR:
						msg += "可能由于SD卡原因导致了文件错误。";
						break;
					case DownloadManager.ERROR_HTTP_DATA_ERROR:
						msg += "在Http传输过程中出现了问题。";
						break;
					case DownloadManager.ERROR_INSUFFICIENT_SPACE:
						msg += "由于SD卡空间不足造成的 ";
						break;
					case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
						msg += "这个Http有太多的重定向，导致无法正常下载";
						break;
					case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
						msg += "无法获取http出错的原因，比如说远程服务器没有响应。";
						break;
					case DownloadManager.ERROR_UNKNOWN:
						msg += "未知的错误类型.";
						break;
					default:
						msg += "未知的错误类型.";
						break;
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				else if (DownloadManager.STATUS_PAUSED == c.getInt(columnIndex)) {
					String msg = "下载暂停,";
					// The COLUMN_REASON value is read as a pause code here; unlisted codes get the
					// generic pause text.
					columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int reason = c.getInt(columnIndex);
					switch(reason) {
					case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
						msg += "由于移动网络数据问题，等待WiFi连接能用后再重新进入下载队列。";
						break;
					case DownloadManager.PAUSED_UNKNOWN:
						msg += "未知原因导致了任务下载的暂停.";
						break;
					case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
						msg += "可能由于没有网络连接而无法下载，等待有可用的网络连接恢复.";
						break;
					case DownloadManager.PAUSED_WAITING_TO_RETRY:
						msg += "由于重重原因导致下载暂停，等待重试。";
						break;
					default:
						msg += "未知原因导致了任务下载的暂停.";
						break;
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
			// Reached after every branch, so the cursor is released whatever the download status
			// was.
			c.close();
		}
	}
}
