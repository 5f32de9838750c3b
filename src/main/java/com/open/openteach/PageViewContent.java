/*
 * Base view for a shelf page. The constructor keeps the context and a LayoutInflater for
 * subclasses. The download and refresh methods are empty hooks that a subclass overrides only for
 * the events it handles.
 */
package com.open.openteach;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.parser.Read;

import java.util.ArrayList;

public abstract class PageViewContent extends LinearLayout {
	protected View mContentView;
	protected Context mContext;
	protected LayoutInflater mLayoutInflater;
	protected IconCache mIconCache;

	public PageViewContent(Context context) {
		super(context);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 刷新主页面
	 */
	public void refreshData(DownloadInfo obj) {

	}

	public void addDownloadInfo(DownloadInfo obj, String netType) {

	}

	public void updateProgress(DownloadInfo downId, int percent) {

	}

	public void beginDownload(DownloadInfo downId) {

	}

	public void downloadFailed(DownloadInfo downId) {

	}

	public void downloadComplete(DownloadInfo obj) {

	}

	/**
	 * 格子式视图和列表式视图都需要的所有集合的数据
	 */
	public ArrayList<Read> findAll() throws Exception {
		// This default has no data, so callers get null unless a subclass overrides it.
		return null;

	}
	
	
}
