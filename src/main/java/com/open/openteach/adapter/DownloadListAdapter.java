/*
 * Shows queued and running downloads, each row a DownloadInfo that is either a Chapter or a whole
 * BookInfo, with thumbnail, title, progress and a cancel button. Cancelling removes the item from
 * the shared list, hands it to the static binder on MyShelfActivityNew, then redraws. What the
 * progress area shows depends on the item's download state and on whether its file size is known
 * yet.
 */
package com.open.openteach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.open.openteach.DataBaseAdapter;
import com.open.openteach.MyShelfActivityNew;
import com.open.openteach.R;
import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.utils.ConstantUtil;

import java.util.List;

public class DownloadListAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * The caller's list itself, so removals made on cancel are seen by whoever passed it in.
	 */
	private List<DownloadInfo> mDownloadList = null;

	public DownloadListAdapter(Context context,
			List<DownloadInfo> downloadList) {
		this.mContext = context;
		this.mDownloadList = downloadList;
	}

	public int getCount() {
		return mDownloadList.size();
	}

	public Object getItem(int position) {
		return mDownloadList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadItemHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.download_item, null);
			viewHolder = new DownloadItemHolder();
			viewHolder.mBookThumb = (ImageView) convertView.findViewById(R.id.image_bookthumb);
			viewHolder.mBookName = (TextView) convertView.findViewById(R.id.text_bookname);
			viewHolder.mDownloadPercentTv = (TextView) convertView.findViewById(R.id.download_percent_tv);
			viewHolder.mDownloadingTv = (TextView) convertView.findViewById(R.id.downloading_tv);
			viewHolder.mDownloadProgressBar= (ProgressBar) convertView.findViewById(R.id.download_progress_bar);
			viewHolder.mCancelDownloadBtn = (Button) convertView.findViewById(R.id.cancel_download_btn);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DownloadItemHolder) convertView.getTag();
		}
		// The row's position is stored on the button so the click handler knows which list index
		// to remove at click time.
		viewHolder.mCancelDownloadBtn.setTag(position);
		final DownloadInfo temp = mDownloadList.get(position);
		// A new listener is attached on every bind, so on a recycled view the captured item
		// matches the row just bound.
		viewHolder.mCancelDownloadBtn
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// With no binder the click does nothing and the item stays listed.
						if(MyShelfActivityNew.binder == null){
							return;
						}
						int position = Integer.parseInt(v.getTag()
								.toString());
						mDownloadList.remove(position);
						MyShelfActivityNew.binder.deleteDownload(temp);
						DownloadListAdapter.this.notifyDataSetChanged();
					}
				});
		
		final DownloadInfo downloadInfo= mDownloadList.get(position);
		viewHolder.mDownloadProgressBar.setProgress(downloadInfo.getProgress());
		if (downloadInfo.getDownloadState() == ConstantUtil.BOOK_STATUS_DOWNLOADING) {
			// A negative size means the total is not known yet, so a plain downloading label
			// replaces the bar and the percentage.
			if (downloadInfo.getFileSize() < 0 ) {
				viewHolder.mDownloadingTv.setVisibility(View.VISIBLE);
				viewHolder.mDownloadProgressBar.setVisibility(View.GONE);
				viewHolder.mDownloadPercentTv.setVisibility(View.GONE);
			} else {
				viewHolder.mDownloadingTv.setVisibility(View.GONE);
				viewHolder.mDownloadProgressBar.setVisibility(View.VISIBLE);
				viewHolder.mDownloadPercentTv.setVisibility(View.VISIBLE);
			}
			// Set in both sub-cases even when hidden; progress 42 shows as "42%".
			viewHolder.mDownloadPercentTv.setText(downloadInfo.getProgress()
					+ "%");
		} else {
			// Any state other than downloading shows the waiting text; only the text changes, and
			// visibilities stay as the last bind of this view left them.
			viewHolder.mDownloadPercentTv.setText(mContext
					.getString(R.string.wait_for_download));
		}

		
		BookInfo bookInfo = null;
		if(downloadInfo instanceof Chapter){
			Chapter chapter = (Chapter) downloadInfo;
			// For a chapter the parent book is read from the database on each bind to get its name
			// and thumbnail; the title becomes book name, underscore, chapter id, e.g. Algebra_3.
			DataBaseAdapter dbAdapter = new DataBaseAdapter(mContext);
			bookInfo = dbAdapter.getBookInfobyBookId(chapter.getBookId());
			viewHolder.mBookName.setText(bookInfo.getBookName()
					+ "_" + chapter.getChapterId());
		}else if(downloadInfo instanceof BookInfo){
			bookInfo = (BookInfo) downloadInfo;
			viewHolder.mBookName.setText(bookInfo.getBookName());
		}
		// Rows whose book has no thumbnail bitmap fall back to the book_bg drawable.
		Bitmap thumb = bookInfo.getThumb();
		if(thumb!=null)
		{
			viewHolder.mBookThumb.setImageBitmap(thumb);
		}
		else
		{
			viewHolder.mBookThumb.setImageResource(R.drawable.book_bg);
		}
		return convertView;
	}

	private static class DownloadItemHolder {
		public TextView mBookName;
		public TextView mDownloadPercentTv;
		public TextView mDownloadingTv;
		public ProgressBar mDownloadProgressBar;
		public ImageView mBookThumb;
		public Button mCancelDownloadBtn;
	}
}
