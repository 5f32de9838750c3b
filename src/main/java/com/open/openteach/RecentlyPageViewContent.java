/*
 * Shows recently read books as shelf rows in a ListView. The constructor inflates page_recently,
 * loads the recent list from DataBaseAdapter and groups it into rows of num covers. refreshData,
 * downloadComplete and deleteRefresh each change mRecentlyList, regroup it into mList and rebuild
 * the adapter's rows through refreshShelfData. ShelfViewAdapter lays out up to eight cover slots
 * per row, and tapping a cover checks its licence with PullBookParser.Read before opening it. A
 * scroll listener frees cached icons of off-screen rows.
 */
package com.open.openteach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.utils.ConstantUtil;
import com.open.openteach.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近阅读的视图
 * 
 */
public class RecentlyPageViewContent extends PageViewContent {
	IntentFilter filter;
	private ListView mListView;
	BroadcastReceiver receiver;
	private ShelfViewAdapter mAdapter = new ShelfViewAdapter();
	private ArrayList<ArrayList<BookInfo>> mList = new ArrayList<ArrayList<BookInfo>>();
	private DataBaseAdapter mDataBaseAdapter;
	private PullBookParser pa = new PullBookParser();
	private int coverWidth = 97;
	private MyShelfActivityNew.OnBookOpenStatusChangedListener mBookOpenStatusListener;
	/**
	 * Field initializers run after the super constructor but before the constructor body, so
	 * getContext is already usable here.
	 */
	WindowManager wm = (WindowManager) getContext().getSystemService(
			Context.WINDOW_SERVICE);
	float scale = getContext().getResources().getDisplayMetrics().density;
	int pxWidth = wm.getDefaultDisplay().getWidth();
	int pxHeight = wm.getDefaultDisplay().getHeight();
	/**
	 * Pixels are converted to dp and rounded: 1280 px at density 2.0 gives 640 dp, which with 97
	 * dp covers makes num = 640 / 97 = 6 covers per row.
	 */
	int screenWidth = (int) (pxWidth / scale + 0.5f);
	int screenHeight = (int) (pxHeight / scale + 0.5f);
	// A row of shelf_list_item holds at most eight covers.
	int num = Math.min(screenWidth / coverWidth, 8);

	// 定义一个线性表，存放的是图书对象
	private List<BookInfo> mRecentlyList = new ArrayList<BookInfo>();

	/**
	 * This constructor only sets up the base fields: it inflates no layout and leaves mListView
	 * and mDataBaseAdapter null.
	 */
	public RecentlyPageViewContent(Context context) {
		super(context);
	}

	public RecentlyPageViewContent(Context context, IconCache iconCache,
			MyShelfActivityNew.OnBookOpenStatusChangedListener bookListener) {
		super(context);
		mContentView = mLayoutInflater.inflate(R.layout.page_recently, this);
		mIconCache = iconCache;
		mDataBaseAdapter = new DataBaseAdapter(context);
		mBookOpenStatusListener = bookListener;
		initViews();
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list_books);
		mListView.setDivider(null);
		mListView.setFastScrollEnabled(true);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setAdapter(mAdapter);
		mListView.setTag(this);
		mListView.setCacheColorHint(Color.WHITE);
		mListView.setOnScrollListener(listViewOnScrollListener);
		initRecentlyListData();
	}

	private void initRecentlyListData() {
		loadDataFromDB();
		refreshShelfData();
	}

	private void loadDataFromDB() {
		// mRecentlyList is replaced with the database list and mList is rebuilt from it, so both
		// hold the same books in the same order.
		this.mRecentlyList = mDataBaseAdapter.getRecentlyBookInfos();
		mList = listTransformGroupList(mRecentlyList);
	}

	@Override
	public void refreshData(DownloadInfo obj) {
		// Only a book already in the recent list is moved. contains and remove rely on BookInfo's
		// equals, and the book goes to index 0 so it shows first on the first row.
		if (null != obj && obj instanceof BookInfo) {
			if (mRecentlyList.contains(obj)) {
				BookInfo temp = (BookInfo) obj;
				// 先删除
				mRecentlyList.remove(obj);
				// 再插入 更新最近阅读关系
				mRecentlyList.add(0, temp);
				// 更新list
				mList.clear();
				mList.addAll(listTransformGroupList(mRecentlyList));
				refreshShelfData();
			}
		}
	}

	/**
	 * 根据list给adapter数据源添加数据
	 */
	private void refreshShelfData() {
		Log.e("ltt", "downloadcomplete start refresh");
		// Rows are rebuilt from scratch on each refresh, one ShelfRow per group in mList.
		mAdapter.mRows.clear();
		if (null != mList) {
			for (ArrayList<BookInfo> subList : mList) {
				ShelfRow row = new ShelfRow();
				row.pubList.addAll(subList);
				mAdapter.mRows.add(row);
			}
			int shelfHeight = 185;
			int barHeight = 90;
			// Blank rows fill the screen. With screenHeight 800 dp, (800 - 90) / 185 = 3 rows and
			// 3 * 185 + 90 = 645; the 155 dp left exceeds 90, so rowNum becomes 4.
			int rowNum = (screenHeight - barHeight) / shelfHeight;
			int totalHeight = rowNum * shelfHeight + barHeight;
			int height = screenHeight - totalHeight;
			if (height > barHeight) {
				rowNum += 1;
			}
			System.out.println("rowNum=" + rowNum + "--------");
			System.out.println(screenHeight + "," + screenWidth + "," + pxWidth
					+ "," + pxHeight + "," + scale);
			// This adds rowNum - mList.size() empty rows, e.g. two when only two rows hold books;
			// nothing is added once books fill rowNum rows.
			for (int i = rowNum; i > mList.size(); i--) {
				mAdapter.mRows.add(new ShelfRow());
			}

		}
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// 下载完成刷新
		Log.e("ltt", "downloadcomplete end refresh");
	}

	@Override
	public void downloadComplete(DownloadInfo obj) {
		if (null != obj) {
			BookInfo bookInfo = null;
			// A finished chapter is mapped to its book through the database, because the recent
			// list holds BookInfo objects.
			if (obj instanceof Chapter) {// 如果是章节下载完了
				Chapter chapter = (Chapter) obj;
				bookInfo = mDataBaseAdapter
						.getBookInfobyBookId(chapter.getBookId());
			} else {
				bookInfo = (BookInfo) obj;
			}
			// Only a book in state BOOK_STATUS_ALREADY_DOWNLOAD that is not yet listed is added,
			// at the front; a book already listed keeps its place.
			if (ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD == bookInfo
					.getDownloadState()) {
				// 下载完成时判断最近阅读列表中是否已经存在
				if (!mRecentlyList.contains(bookInfo)) {
					// 接着插入
					mRecentlyList.add(0, bookInfo);
					// 更新list 准备刷新
					mList.clear();
					mList.addAll(listTransformGroupList(mRecentlyList));
					refreshShelfData();
				}
			}
		}
	}

	/**
	 * Splits the list into rows of num books in order; e.g. 7 books with num 3 give rows of 3, 3
	 * and 1, and an empty list gives no rows. Items are read from mRecentlyList, which every
	 * caller passes as bookList.
	 */
	private ArrayList<ArrayList<BookInfo>> listTransformGroupList(
			List<BookInfo> bookList) {
		ArrayList<ArrayList<BookInfo>> shelfList = new ArrayList<ArrayList<BookInfo>>();
		ArrayList<BookInfo> tempList = null;
		for (int i = 0; i < bookList.size(); i++) {
			if (i % num == 0) {
				tempList = new ArrayList<BookInfo>();
				shelfList.add(tempList);
			}
			tempList.add(mRecentlyList.get(i));
		}
		return shelfList;
	}

	AbsListView.OnScrollListener listViewOnScrollListener = new AbsListView.OnScrollListener() {

		/** 当滚动状态改变时调用 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When a touch scroll starts, cover icons of rows outside the visible range are freed
			// from IconCache; getView loads them again with getIcon when those rows come back.
			// Padding rows past mList.size() hold no books and are skipped.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

				int size = view.getCount();

				for (int i = 0; i < size; i++) {
					if (i < mList.size()) {
						if (i < view.getFirstVisiblePosition()
								|| i > view.getLastVisiblePosition()) {
							ArrayList<BookInfo> subList = mList.get(i);
							for (BookInfo info : subList)
								mIconCache.freeAndRemove(info.getBookId());
						}
					}
				}
				System.gc();
			}

		}

		/**
		 * 滚动时候调用 firstVisibleItem:当前屏幕最上边一个可见item position 值
		 * visibleItemCount:当前能全见到的position值总数 totalItemCount:总得position值总数
		 */
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Removes every given book, matched by equals, then regroups and redraws the remaining recent
	 * books.
	 */
	public void deleteRefresh(List<BookInfo> books) {
		// 先删除
		this.mRecentlyList.removeAll(books);
		// 更新list
		mList.clear();
		mList.addAll(listTransformGroupList(mRecentlyList));
		refreshShelfData();
	}

	public class ShelfViewAdapter extends BaseAdapter {
		public ArrayList<ShelfRow> mRows = new ArrayList<ShelfRow>();

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout.LayoutParams Lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// 获取书的高度和宽度
			float coverwidth = getResources().getDimension(R.dimen.cover_width);
			float coverheight = getResources().getDimension(
					R.dimen.cover_height);
			// 格子间的边距
			int margin = (int) ((pxWidth - num * coverwidth) / (num + 1));
			Lp.leftMargin = margin;
			Lp.height = (int) coverheight;
			Lp.width = (int) coverwidth;
			Lp.topMargin = 20;
			ShelfRow row = mRows.get(position);
			// Row views are recycled; slot sizes and visibility are set again below, so no cover
			// from the previous row stays visible.
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(
						R.layout.shelf_list_item, parent, false);
			}
			// 设置每一个imageview的Layoutparams
			convertView.findViewById(R.id.book1).setLayoutParams(Lp);
			convertView.findViewById(R.id.book2).setLayoutParams(Lp);
			convertView.findViewById(R.id.book3).setLayoutParams(Lp);
			convertView.findViewById(R.id.book4).setLayoutParams(Lp);
			convertView.findViewById(R.id.book5).setLayoutParams(Lp);
			convertView.findViewById(R.id.book6).setLayoutParams(Lp);
			convertView.findViewById(R.id.book7).setLayoutParams(Lp);
			convertView.findViewById(R.id.book8).setLayoutParams(Lp);
			// A recycled row may have shown more books: hide every slot, then show this row's.
			for (int slot : new int[] { R.id.book1, R.id.book2, R.id.book3, R.id.book4,
					R.id.book5, R.id.book6, R.id.book7, R.id.book8 }) {
				convertView.findViewById(slot).setVisibility(View.GONE);
			}
			// Book i goes into slot book(i+1); since num is at most 8, a row never holds more
			// books than there are slots.
			for (int i = 0; i < row.pubList.size(); i++) {
				int id = 0;
				switch (i) {
				case 0:
					id = R.id.book1;
					break;
				case 1:
					id = R.id.book2;
					break;
				case 2:
					id = R.id.book3;
					break;
				case 3:
					id = R.id.book4;
					break;
				case 4:
					id = R.id.book5;
					break;
				case 5:
					id = R.id.book6;
					break;
				case 6:
					id = R.id.book7;
					break;
				case 7:
					id = R.id.book8;
					break;
				default:
					break;
				}
				ImageView imageview = (ImageView) convertView
						.findViewById(id);
				final BookInfo bookInfo = row.pubList.get(i);
				// A null entry leaves its slot hidden.
				if (null != bookInfo) {
					imageview
							.setImageBitmap(mIconCache.getIcon(bookInfo
									.getBookId()));
					imageview.setVisibility(View.VISIBLE);
				}
				imageview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The licence is checked on every tap, so the book opens and its recent
						// number is updated only when Read returns 2 at that moment.
						int msg = pa.Read(bookInfo);
						switch (msg) {
						case 1:
							Toast.makeText(getContext(), "没有授权文件",
									Toast.LENGTH_SHORT).show();
							break;
						case 2:
							// 更新最近阅读
							mDataBaseAdapter.updateBookRecentNo(bookInfo
									.getBookId());
							Utils.openBook(bookInfo, mContext);
							// 回调接口，通知书已打开
							mBookOpenStatusListener.onBookOpened(bookInfo);
							break;
						case 3:

							Toast.makeText(getContext(), "不是有效的授权文件",
									Toast.LENGTH_SHORT).show();
							break;
						case 4:
							Toast.makeText(getContext(), "已达到最大阅读次数",
									Toast.LENGTH_SHORT).show();
							break;
						case 5:

							Toast.makeText(getContext(), "授权文件已过期",
									Toast.LENGTH_SHORT).show();
							break;
						}

					}
				});

			}
			return convertView;
		}
	}

	/**
	 * Only pubList is used in this file: it holds one shelf row's books, and an empty list makes a
	 * blank padding row.
	 */
	class ShelfRow {
		public int row_id = 0;
		public String row_name = "";
		public Bitmap rowImage = null;
		public List<BookInfo> pubList = new ArrayList<BookInfo>();
		public Object tag = null;
	}

}
