/*
 * Shelf page listing downloaded books of one book type from DataBaseAdapter; the user can open a
 * book or, in edit mode, tick books to move to a catalog or delete. mBookInfoList is the same list
 * object held by BookInfoListViewAdapter, so each change is followed by notifying the adapter. The
 * adapter's isShowCheckbox flag decides whether a row tap toggles a selection or opens the book.
 * Finished downloads arrive through downloadComplete, and openings and deletions are reported to
 * MyShelfActivityNew.
 */
package com.open.openteach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.open.openteach.adapter.BookInfoListViewAdapter;
import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Catalog;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.utils.ConstantUtil;
import com.open.openteach.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BooksPageViewContent extends PageViewContent implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private DataBaseAdapter mDataBaseAdapter;
	private LinearLayout setLayout;
	private Button moveButton;
	private Button delButton;
	private Button exitButton;
	private List<BookInfo> mBookInfoList = new ArrayList<BookInfo>();
	private BookInfoListViewAdapter mAdapter;
	private List<Catalog> mCatalogs;
	private ListView mListView;
	private DropDownSpinner mSpinner;
	private TextView setButton;
	private int mBookType;
	private MyShelfActivityNew.OnBookOpenStatusChangedListener mBookOpenStatusListener;
	private PullBookParser pa = new PullBookParser();

	/**
	 * Only calls the superclass; the layout, adapter and listeners are set up solely by the other
	 * constructor.
	 */
	public BooksPageViewContent(Context context) {
		super(context);
	}
	/**
	 * Order matters: the layout must be inflated before initViews finds its children, and
	 * initViews creates the adapter that setListeners and initBookData then use.
	 */
	public BooksPageViewContent(Context context, IconCache iconCache, int bookType, MyShelfActivityNew.OnBookOpenStatusChangedListener bookListener) {
		super(context);
		this.mLayoutInflater.inflate(R.layout.page_books, this);
		mContext = context;
		mIconCache = iconCache;
		mBookType = bookType;
		mBookOpenStatusListener = bookListener;
		mDataBaseAdapter = new DataBaseAdapter(context);
		initViews();
		setListeners();
		initBookData();
	}
	
	/**
	 * Fills the existing list instead of replacing it because the adapter holds this same object;
	 * selections are reset since positions now refer to different books.
	 */
	public void refreshList(List<BookInfo> bookInfos){
		mBookInfoList.clear();
		mBookInfoList.addAll(bookInfos);
		mAdapter.resetIsSelected();
		mAdapter.notifyDataSetChanged();
	}
	
	private void initViews(){
		mSpinner = (DropDownSpinner) findViewById(R.id.dropdownspinner);
		mSpinner.setBookType(mBookType);
		mAdapter = new BookInfoListViewAdapter(mContext, mBookInfoList, mIconCache);
		mListView = (ListView) findViewById(R.id.list_books);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setLayout = (LinearLayout) findViewById(R.id.layout_set);
		setButton = (TextView) findViewById(R.id.btn_set);
		moveButton = (Button) findViewById(R.id.btn_move);
		delButton = (Button) findViewById(R.id.btn_del);
		exitButton = (Button) findViewById(R.id.btn_exit);
	}
	
	private void setListeners(){
		mSpinner.setOnItemClickListener(mCatalogSpinnerListener);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mListViewScrollListener);
		setButton.setOnClickListener(this);
		moveButton.setOnClickListener(this);
		delButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}
	
	/**
	 * Starts outside edit mode with no selections, showing this type's books whose status is
	 * already-downloaded.
	 */
	private void initBookData(){
		List<BookInfo> allBooks = mDataBaseAdapter.getBookInfosByBookTypeAndStatus(mBookType, ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
		mBookInfoList.clear();
		mBookInfoList.addAll(allBooks);
		mAdapter.isShowCheckbox = false;
		mAdapter.resetIsSelected();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void refreshData(DownloadInfo obj) {

	}

	@Override
	public void downloadComplete(DownloadInfo obj) {
		// A finished chapter is looked up as its whole book by id, so the book appears once its
		// state is already-downloaded.
		if(obj != null){
			BookInfo bookInfo = null;
			if(obj instanceof Chapter){
				Chapter chapter = (Chapter) obj;
				bookInfo = mDataBaseAdapter.getBookInfobyBookId(chapter.getBookId());
			}else{
				bookInfo = (BookInfo) obj;
			}
			// contains uses BookInfo.equals to skip a book already listed; new entries go to the
			// top.
			if(ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD == bookInfo.getDownloadState() && mBookType == bookInfo.getBookType()
					&& !mBookInfoList.contains(bookInfo)){
				mBookInfoList.add(0, bookInfo);
				mAdapter.isShowCheckbox = false;
				mAdapter.resetIsSelected();
				mAdapter.notifyDataSetChanged();
			}
		}

	}
	
	AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When the user starts dragging, cached icons of every row outside the visible range
			// are freed by book id and a garbage collection is requested. The size check keeps the
			// index valid if the list view reports more items than the list holds.
			if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				for(int i=0;i<view.getCount();i++){
					if(i < mBookInfoList.size()) {
						if(i<view.getFirstVisiblePosition()||i>view.getLastVisiblePosition()){
							mIconCache.freeAndRemove(mBookInfoList.get(i).getBookId());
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

	DropDownSpinner.MyItemClickListener mCatalogSpinnerListener = new DropDownSpinner.MyItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id, Catalog catalog) {
			// Choosing a catalog reloads the list with that catalog's downloaded books of this
			// type.
			List<BookInfo> temp = mDataBaseAdapter.getAllDownloadedBookInfos(mBookType, catalog.getCatalogId());
			refreshList(temp);
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Enters edit mode, showing the move/delete/exit bar and checkboxes; earlier ticks are
		// kept.
		case R.id.btn_set:
			setLayout.setVisibility(View.VISIBLE);
			setButton.setVisibility(View.GONE);
			mAdapter.isShowCheckbox = true;
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_move:
			View layout = mLayoutInflater.inflate(
					R.layout.alert_dialog_spinner, null);
			final Spinner spinner = (Spinner) layout.findViewById(R.id.spinner_catalog);
			// Catalogs come from the spinner's book type; with none, only a toast is shown and no
			// dialog opens.
			mCatalogs = mDataBaseAdapter.getCatalogsByBookType(mSpinner.getBookType());
			if(mCatalogs.size()==0){
				Toast.makeText(mContext, mContext.getString(R.string.no_catalog), Toast.LENGTH_SHORT).show();
				break;
			}
			ArrayAdapter<Catalog> adapter = new ArrayAdapter<Catalog>(mContext,
					android.R.layout.simple_spinner_item, mCatalogs);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.choose_catalog)).setView(layout)
					.setPositiveButton(mContext.getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Selected books are gathered by position from isSelected,
									// which needs an entry for every index of mBookInfoList. After
									// a move, the whole list for this type is reloaded rather than
									// the current catalog; with nothing ticked only a toast is
									// shown.
									Catalog catalog = mCatalogs.get(spinner.getSelectedItemPosition());
									List<BookInfo> bookInfos = new ArrayList<BookInfo>();
									for(int i=0; i<mBookInfoList.size(); i++){
										if(mAdapter.isSelected.get(i))
											bookInfos.add(mBookInfoList.get(i));
									}
									if(bookInfos.size() > 0){
										mDataBaseAdapter.updateBookInfoCatalog(bookInfos, catalog.getCatalogId());
										Toast.makeText(mContext, mContext.getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
										List<BookInfo> temp = mDataBaseAdapter.getBookInfosByBookTypeAndStatus(mBookType, ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
										refreshList(temp);
										dialog.dismiss();
									}else{
										Toast.makeText(mContext, mContext.getString(R.string.choose_book_to_move), Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).create().show();
			break;
		case R.id.btn_del:
			List<BookInfo> bookInfos = new ArrayList<BookInfo>();
			for(int i=0; i<mBookInfoList.size(); i++){
				if(mAdapter.isSelected.get(i)){
					String bookId = mBookInfoList.get(i).getBookId();
					// Each selected book's files are in a folder named by its id under
					// OpenTeach/Books on external storage; the folder is removed before the
					// database rows.
					String path = Environment.getExternalStorageDirectory().getPath() + "/OpenTeach/Books/" + bookId;
					if (path != null && !"".equals(path) && path.length() > 0) {
						File file = new File(path);
						Utils.delete(file);
					}
					bookInfos.add(mBookInfoList.get(i));
				}
			}
			if(bookInfos.size() > 0){
				mDataBaseAdapter.deleteBookInfoList(bookInfos);
				Toast.makeText(mContext, mContext.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
				// Deleted books are dropped from this list directly instead of reloading. mContext
				// must be a MyShelfActivityNew, or the cast below throws.
				mBookInfoList.removeAll(bookInfos);
				mAdapter.resetIsSelected();
				mAdapter.notifyDataSetChanged();
				
				//通知父类，更新首页书籍信息
				((MyShelfActivityNew)mContext).deleteRefresh(bookInfos);
			}else{
				Toast.makeText(mContext, mContext.getString(R.string.choose_book_to_del), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_exit:
			// Leaves edit mode without clearing isSelected, so re-entering shows the same ticks.
			setLayout.setVisibility(View.GONE);
			setButton.setVisibility(View.VISIBLE);
			mAdapter.isShowCheckbox = false;
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mAdapter.isShowCheckbox){
			// The row's tag must be the adapter's ViewHolder; its checkbox is toggled and the new
			// state is stored by position.
			BookInfoListViewAdapter.ViewHolder holder = (BookInfoListViewAdapter.ViewHolder)view.getTag();
			holder.checkBox.toggle();
			mAdapter.isSelected.put(position, holder.checkBox.isChecked());
		}else{
			BookInfo bookInfo = mBookInfoList.get(position);
			// Read returns a code. 2 records the book as recently read, opens it and tells the
			// listener. 1, 3, 4 and 5 show toasts for a missing licence file, an invalid one, the
			// read limit reached and expiry; any other code does nothing.
			int msg = pa.Read(bookInfo);
			switch (msg) {
			case 1:
				Toast.makeText(this.getContext(), "没有授权文件", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				//更新图书最近阅读日期
				mDataBaseAdapter.updateBookRecentNo(bookInfo.getBookId());
				
				Utils.openBook(bookInfo, mContext);
				
				//更新图书打开，通知父类，更新首页的最近阅读书籍信息
				mBookOpenStatusListener.onBookOpened(bookInfo);
				break;
			case 3:
				Toast.makeText(this.getContext(), "不是有效的授权文件", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(this.getContext(), "已达到最大阅读次数", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(this.getContext(), "授权文件已过期", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
