/*
 * Binds a list of BookInfo rows to a ListView, each row showing a cached thumbnail, the name, the
 * author and an optional checkbox. Selection lives outside the views in the public isSelected map,
 * keyed by row position, which callers toggle and getView reads back. isShowCheckbox switches
 * every row's checkbox on or off at the next redraw. Rows are recycled through a ViewHolder stored
 * as the view's tag.
 */
package com.open.openteach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.open.openteach.IconCache;
import com.open.openteach.R;
import com.open.openteach.entity.BookInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookInfoListViewAdapter extends BaseAdapter {
	private List<BookInfo> mBookInfoList;
	private LayoutInflater mLayoutInflater;
	private IconCache mIconCache;
	/**
	 * Holds one entry for each position from 0 to size-1; call resetIsSelected after the list
	 * changes so the keys still match the rows.
	 */
	public Map<Integer, Boolean> isSelected;
	
	/**
	 * Unchecks every row, e.g. a 3-book list ends as {0=false, 1=false, 2=false}.
	 */
	public void resetIsSelected(){
		isSelected.clear();
		for (int i = 0; i < mBookInfoList.size(); i++) {
              isSelected.put(i, false);
    	}
	}
	
	public boolean isShowCheckbox;
	
	public BookInfoListViewAdapter(Context context,
			List<BookInfo> objects, IconCache iconCache) {
		super();
		this.mIconCache = iconCache;
		// Keeps the caller's list object itself, so items added or removed through that reference
		// change getCount without a new adapter.
		this.mBookInfoList = objects;
		this.mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isSelected = new HashMap<Integer, Boolean>();
        for (int i = 0; i < objects.size(); i++) {
                  isSelected.put(i, false);
        }
        isShowCheckbox = false;
	}

	@Override
	public int getCount() {
		return mBookInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_checkbox, null);
			holder = new ViewHolder();
			holder.bookThumb = (ImageView)convertView.findViewById(R.id.image_bookthumb);
			holder.bookName = (TextView)convertView.findViewById(R.id.text_bookname);
			holder.bookAuthor = (TextView)convertView.findViewById(R.id.text_bookauthor);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Visibility is set on every bind because a recycled view may still carry the previous
		// mode.
		if(isShowCheckbox){
			holder.checkBox.setVisibility(View.VISIBLE);
		}else{
			holder.checkBox.setVisibility(View.GONE);
		}
		
		BookInfo bookInfo   = mBookInfoList.get(position);

		holder.bookThumb.setImageBitmap(mIconCache.getIcon(bookInfo.getBookId()));
		holder.bookName.setText(bookInfo.getBookName());
		holder.bookAuthor.setText(bookInfo.getAuthor());
		// Positions past the map's size are skipped, so such rows keep whatever check state the
		// recycled view had.
		if(isSelected.size() > position){
			holder.checkBox.setChecked(isSelected.get(position));
		}
		return convertView;
	}
	
	public class ViewHolder {
		public ImageView bookThumb;
		public TextView bookName;
		public TextView bookAuthor;
		public CheckBox checkBox;
	}
}
