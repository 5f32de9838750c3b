/*
 * Searches the downloaded books by name and lets the user open one of the results. onCreate builds
 * the icon cache and the database adapter first. initView then binds the list to its adapter, and
 * setClickListener attaches the handlers, so that order matters. Tapping the search text runs
 * initBookData, which refills the result list and refreshes the adapter. Tapping a row checks the
 * book's license through PullBookParser before opening it, and dragging the list releases icons of
 * off-screen rows from the icon cache.
 */
package com.open.openteach;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.open.openteach.adapter.BookInfoListViewAdapter;
import com.open.openteach.entity.BookInfo;
import com.open.openteach.utils.ConstantUtil;
import com.open.openteach.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ImageView IBack;
	private TextView TSearch, mBook;
	private LinearLayout mLinBook;
	private EditText mSearch;
	private DataBaseAdapter mDataBaseAdapter;
	private ListView mListView;
	private BookInfoListViewAdapter mAdapter;
	private List<BookInfo> mBookInfoList = new ArrayList<BookInfo>();// 设置为接口型的实例化方法
	protected Context mContext;
	protected IconCache mIconCache;
	protected View mContentView;
	private PullBookParser pa = new PullBookParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_search);

		mContext = this;
		// Created before initView, which passes it to the list adapter.
		mIconCache = new IconCache(this);
		mDataBaseAdapter = new DataBaseAdapter(this);
		// initView must run first, because setClickListener attaches listeners to the views it
		// looks up.
		initView();
		setClickListener();

	}

	public void initView() {

		mSearch = (EditText) findViewById(R.id.msearch);
		TSearch = (TextView) findViewById(R.id.txsearch);
		mLinBook = (LinearLayout) findViewById(R.id.linbook);
		mBook = (TextView) findViewById(R.id.textbook);
		IBack = (ImageView) findViewById(R.id.imgback);

		// The adapter is given mBookInfoList itself, and initBookData later refills that same
		// instance instead of assigning a new list.
		mAdapter = new BookInfoListViewAdapter(mContext, mBookInfoList,
				mIconCache);

		mListView = (ListView) findViewById(R.id.list_books);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	}

	public void setClickListener() {
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mListViewScrollListener);

		TSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Only non-empty input starts a search, but a string of spaces still counts as
				// non-empty.
				if (!TextUtils.isEmpty(mSearch.getText().toString())) {
					initBookData();

				}

			}
		});

		IBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SearchActivity.this.finish();

			}
		});

	}

	private void initBookData() {
		final String bookname = mSearch.getText().toString();
		// Wrapping the name in % makes a LIKE substring match, e.g. "math" becomes "%math%". Only
		// books with the already-downloaded status are searched.
		final List<BookInfo> listmBookInfo = mDataBaseAdapter
				.getBookInfosByBookName("%" + bookname + "%", ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
		Log.i("LH", "包含" + bookname + "的书籍为: " + listmBookInfo);
		// With no hits, the panel showing the searched name becomes visible; any hit hides it
		// again.
		if (listmBookInfo.isEmpty()) {
			mBook.setText(bookname);
			mLinBook.setVisibility(View.VISIBLE);

		} else {
			mLinBook.setVisibility(View.GONE);
		}
		mBookInfoList.clear();
		mBookInfoList.addAll(listmBookInfo);
		// Checkboxes are hidden and selections cleared so that state from an earlier result set
		// does not carry over to the new rows.
		mAdapter.isShowCheckbox = false;
		mAdapter.resetIsSelected();
		mAdapter.notifyDataSetChanged();

	}

	private MyShelfActivityNew.OnBookOpenStatusChangedListener mBookOpenStatusListener = new MyShelfActivityNew.OnBookOpenStatusChangedListener() {
		@Override
		public void onBookOpened(BookInfo book) {
		}
	};

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// position indexes the list directly, so it relies on the list holding exactly the
		// adapter's rows.
		final BookInfo bookInfo = mBookInfoList.get(position);
		final int msg = pa.Read(bookInfo);

		// Read returns a status code. 2 opens the book and records it as recent. 1, 3, 4 and 5
		// show a message for a missing license file, an invalid one, the reading limit reached, or
		// an expired one. Any other code does nothing.
		switch (msg) {
		case 1:
			Toast.makeText(this, "没有授权文件", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			mDataBaseAdapter.updateBookRecentNo(bookInfo.getBookId());
			Utils.openBook(bookInfo, mContext);
			mBookOpenStatusListener.onBookOpened(bookInfo);
			break;
		case 3:
			Toast.makeText(this, "不是有效的授权文件", Toast.LENGTH_SHORT).show();
			break;

		case 4:
			Toast.makeText(this, "已达到最大阅读次数", Toast.LENGTH_SHORT).show();
			break;

		case 5:
			Toast.makeText(this, "授权文件已过期", Toast.LENGTH_SHORT).show();
			break;
		}

	}

	AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the start of a finger-driven scroll triggers cleanup, not flings or the idle
			// state.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				for (int i = 0; i < view.getCount(); i++) {
					// 只处理图书数量范围内的图片
					if (i < mBookInfoList.size()) {
						// Frees icons outside the visible range. With rows 3 to 8 visible out of
						// 20, rows 0-2 and 9-19 are released. The size check above keeps i inside
						// mBookInfoList even if the view reports more rows.
						if (i < view.getFirstVisiblePosition()
								|| i > view.getLastVisiblePosition()) {
							mIconCache.freeAndRemove(mBookInfoList.get(i)
									.getBookId());
						}
					}
				}
				System.gc();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
}
