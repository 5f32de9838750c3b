/*
 * Fetches an image over HTTP on a new thread for each call, decodes it to a Bitmap and posts the
 * callback through a Handler bound to the main looper, so imageLoaded may update views. Any
 * failure only prints its stack trace, and then the callback never runs.
 */
package com.open.openteach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from a URL off the main thread and hands it to the callback on the main thread.
 */
public class AsyncImageLoader {
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Bitmap bm);
	}

	public void loadDrawable(final String url, final ImageCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					// decodeStream returns null for data it cannot decode, and the callback then
					// receives null.
					final Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					mHandler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(bm);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
