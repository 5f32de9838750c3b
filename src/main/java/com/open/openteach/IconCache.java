/*
 * Caches book icon bitmaps by book id in a static map of soft references shared by every instance,
 * loading one through DataBaseAdapter when it is missing, cleared by the garbage collector or
 * recycled. Each public method locks the map for the whole operation.
 */
package com.open.openteach;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class IconCache
{
	/**
	 * 存储图标缓存数据，软引用缓存图片
	 */
	private static final HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
	/** 数据库操作类 */
	private DataBaseAdapter mDataBaseAdapter = null;

	public IconCache(Context context) {
		mDataBaseAdapter = new DataBaseAdapter(context);
	}

	/**
	 * 删除一个图标
	 * 
	 * @param bookId
	 *            图标Id
	 */
	public void freeAndRemove(String bookId)
	{
		synchronized (mCache) {
			SoftReference<Bitmap> mSoftReference = mCache.get(bookId);
			if (mSoftReference != null && mSoftReference.get() != null && !mSoftReference.get().isRecycled())
			{
			}
			mCache.remove(bookId);
		}
	}

	public void flush()
	{
		synchronized (mCache) {
			mCache.clear();
		}
	}

	public Bitmap getIcon(String bookId)
	{
		synchronized (mCache) {
			SoftReference<Bitmap> mSoftReference = cacheLocked(bookId);
			// May return null, when the database lookup gave no bitmap or the memory was reclaimed
			// right after the lookup.
			return mSoftReference.get();
		}
	}

	/**
	 * 由图标Id返回对应的软引用对象
	 * 
	 * @param bookId
	 *            图标Id
	 * @return 图标软引用
	 */
	private SoftReference<Bitmap> cacheLocked(String bookId)
	{
		// Called only while mCache is locked. A null bitmap from the database is cached too, but
		// since get() then returns null, the next call queries again.
		SoftReference<Bitmap> softRef = mCache.get(bookId);
		if (softRef == null || softRef.get() == null || softRef.get().isRecycled()) {
			softRef = new SoftReference<Bitmap>(mDataBaseAdapter.getBitmapbyBookId(bookId));
			mCache.put(bookId, softRef);
		}
		return softRef;
	}
}
