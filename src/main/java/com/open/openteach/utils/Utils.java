/*
 * Static helpers shared across the app: folders under external storage for books, audio and
 * decoded files, asset copying, checks for the network, the cloud host and the box's WiFi,
 * recursive deletion, and opening a book by decoding it and starting a viewer. Every folder getter
 * creates its folder on each call, so callers can write to the returned path at once.
 */
package com.open.openteach.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.ixneren.encryption;
import com.open.openteach.MyShelfActivityNew;
import com.open.openteach.entity.BookInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class Utils {
	/** 微书房WiFi的SSID前缀 */
	private static final String WEISHUFANG_SSID_PREFIX = "wsf";

	/**
	 * <external storage>/OpenTeach, made if missing.
	 */
	public static File checkDownloadDir(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "OpenTeach");
		// mkdirs returns false both when the folder already exists and when it cannot be made; the
		// result is ignored, so the path is returned either way.
		dir.mkdirs();
		return dir;
	}

	private static File subDir(Context context, String name) {
		File dir = new File(checkDownloadDir(context), name);
		dir.mkdirs();
		return dir;
	}

	/** 图书下载目录 OpenTeach/Books */
	public static String getBookPath(Context context) {
		return subDir(context, "Books").getAbsolutePath();
	}

	/** 听书下载目录 OpenTeach/Tings */
	public static String getAudioPath(Context context) {
		return subDir(context, "Tings").getAbsolutePath();
	}

	/** 打开图书时解密文件所在目录 OpenTeach/Dec */
	public static File getDecDir(Context context) {
		return subDir(context, "Dec");
	}

	/**
	 * Copies an asset to target only when target does not exist yet, making its folders.
	 */
	public static void copyFileFromAssets(Context context, String assetName, String target) {
		File file = new File(target);
		// An existing target is never overwritten, even when the asset has changed.
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		try {
			InputStream in = context.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The active network's type (0 mobile, 1 WiFi), -1 without one.
	 */
	public static Integer getActiveNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is not connected counts as no network and gives -1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * Whether the cloud's host resolves and answers within a few seconds.
	 */
	public static boolean testNetwork() {
		Socket socket = new Socket();
		try {
			// A plain TCP connect to port 80 with a 3000 ms timeout. No HTTP request is sent, and
			// a failed name lookup also ends in false.
			socket.connect(new InetSocketAddress(MyShelfActivityNew.PING_URL, 80), 3000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An HTTP GET with short timeouts, true when answered 200.
	 */
	public static boolean connectUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// Any other status, such as 404 or 500, gives false.
			return conn.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Whether this device is on the box's own WiFi, whose SSID starts with "wsf".
	 */
	public static boolean isWeishufang(Context context) {
		// Only an active WiFi connection qualifies; on mobile data or without a network the result
		// is false and WifiManager is never asked.
		if (getActiveNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
			return false;
		}
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		// Android reports the SSID in double quotes, so the quotes are removed before the prefix
		// test; for example, "\"wsf-box\"" becomes wsf-box and matches.
		return ssid != null && ssid.replace("\"", "").startsWith(WEISHUFANG_SSID_PREFIX);
	}

	/**
	 * Removes a file, or a folder with its content.
	 */
	public static void delete(File file) {
		// listFiles returns null for a plain file or an unreadable folder, and then only the final
		// delete runs. Children are removed first because a non-empty folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Decodes the book into the Dec folder and hands the decoded file to a viewer.
	 */
	public static void openBook(BookInfo bookInfo, Context context) {
		File src = new File(bookInfo.getFilePath());
		File dst = new File(getDecDir(context), src.getName());
		encryption.decode_java(src.getAbsolutePath(), dst.getAbsolutePath());
		String name = dst.getName();
		// The type comes from the text after the last dot, lower-cased. A name without a dot uses
		// the whole name, since -1 + 1 is 0, and an unknown extension gives a null type.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(dst), type);
		// NEW_TASK is required because context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
