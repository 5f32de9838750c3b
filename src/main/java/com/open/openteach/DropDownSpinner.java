/*
 * Shows a Button that, when clicked, drops down a popup list of catalogs of the current book type
 * read through DataBaseAdapter, with an "all" entry appended, and passes the chosen catalog to a
 * MyItemClickListener while showing its name as the button text. A button inside the popup opens a
 * dialog that saves a new catalog of 1 to 10 characters and reloads the list. mCatalogList is
 * shared by the adapter, the item-click handler and both reload paths; each reload replaces the
 * list and then calls notifyDataSetChanged, and the adapter reads the field each time, so it sees
 * the new list. setBookType takes effect at the next reload, since initButton runs in the
 * constructor with type 0.
 */
package com.open.openteach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.open.openteach.entity.Catalog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * @ClassName: DropDownSpinner
 * @Description: 下拉按钮
 */
public class DropDownSpinner extends Button
{
	private Context mContext;
	private PopupWindow m_popupWindow;
	private ListView mListView;
	private Button mAddButton;
	private List<Catalog> mCatalogList;
	/**
	 * Filters the catalogs loaded for the popup and is stored on each catalog added through the
	 * dialog.
	 */
	private int mBookType = 0;
	private MyItemClickListener mOnItemClickListener;
	private LayoutInflater mLayoutInflater;
	private CatalogAdapter mCatalogAdapter;
	private View contentView;
	private DataBaseAdapter mDataBaseAdapter;

	public DropDownSpinner(Context context)
	{
		super(context);
		mContext = context;
		mDataBaseAdapter = new DataBaseAdapter(context);
		initButton(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public DropDownSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mDataBaseAdapter = new DataBaseAdapter(context);
		initButton(context);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public DropDownSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		mDataBaseAdapter = new DataBaseAdapter(context);
		initButton(context);
	}

	/** 自定义Item单击事件 */
	public interface MyItemClickListener
	{
		/**
		 * @param adapter
		 * @param convertView
		 * @param position
		 * @param id
		 * @param catalog
		 */
		void onItemClick(AdapterView<?> adapter, View convertView, int position, long id, Catalog catalog);
	}

	public void setOnItemClickListener(MyItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}

	public void setBookType(int bookType)
	{
		mBookType = bookType;
	}

	public int getBookType()
	{
		return mBookType;
	}

	/**
	 * @Description : 初始化Button显示
	 * @param context
	 */
	private void initButton(Context context)
	{
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = mLayoutInflater.inflate(R.layout.popmenu, null, true);
		// Fixed 300 px wide and as tall as its content; the final true makes the popup focusable.
		m_popupWindow = new PopupWindow(contentView, 300, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mListView = (ListView) contentView.findViewById(R.id.list_catalog);
		mAddButton = (Button) contentView.findViewById(R.id.btn_addcatalog);
		
		mAddButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Inflated anew on each click, so every dialog gets its own text field and the
				// listener below reads that one.
				final View textEntryView = mLayoutInflater.inflate(R.layout.alert_dialog_text_entry, null);
				final TextView textView = (TextView) (textEntryView.findViewById(R.id.edit_catalogname));
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 通过反射修改mShowing，控制点击按钮后对话框是否关闭
						Field field = null;
						try {
							// The field is looked up on the superclass of the dialog's runtime
							// class; if it is missing, field stays null and each field.set below
							// throws.
							field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
						} catch (NoSuchFieldException ex1) {
							ex1.printStackTrace();
						}
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Surrounding spaces are removed before the length check: "  Maths  "
							// becomes "Maths", 5 characters, and is saved; an empty or
							// 11-character name is refused with a toast and focus goes back to the
							// field.
							String catalogNameString = textView.getText().toString().trim();
							if (catalogNameString.length() > 0 && catalogNameString.length() <= 10)
							{
								try {
									field.set(dialog, true);
								} catch (IllegalAccessException ex) {
									ex.printStackTrace();
								} catch (IllegalArgumentException ex) {
									ex.printStackTrace();
								}
								Catalog catalog = new Catalog();
								catalog.setBookType(mBookType);
								catalog.setCatalogName(catalogNameString);
								mDataBaseAdapter.addCatalog(catalog);
								Toast.makeText(mContext, mContext.getString(R.string.add_catalog_ok), Toast.LENGTH_SHORT).show();
								dialog.dismiss();
								// Reloaded from the database after the insert so the new catalog
								// appears; the "all" entry is then appended at the end, as in the
								// button's click handler.
								mCatalogList = mDataBaseAdapter.getCatalogsByBookType(mBookType);
								// 添加全部显示控件
								mCatalogList.add(new Catalog(0, mContext.getString(R.string.all_catalog), mBookType));
								mCatalogAdapter.notifyDataSetChanged();
								// Both branches of the positive case end with break, so it never
								// falls through into the negative case.
								break;
							} else {
								try {
									field.set(dialog, false);
								} catch (IllegalAccessException ex) {
									ex.printStackTrace();
								} catch (IllegalArgumentException ex) {
									ex.printStackTrace();
								}
								textView.requestFocus();
								Toast.makeText(mContext, mContext.getString(R.string.category_word_limit), Toast.LENGTH_SHORT).show();
								break;
							}
						case DialogInterface.BUTTON_NEGATIVE:
							try {
								field.set(dialog, true);
							} catch (IllegalAccessException ex) {
								ex.printStackTrace();
							} catch (IllegalArgumentException ex) {
								ex.printStackTrace();
							}
							dialog.dismiss();
							break;
						}
					}
				};
				new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.add_catalog)).setView(textEntryView)
				.setPositiveButton(mContext.getString(R.string.okay), listener).setNegativeButton(mContext.getString(R.string.cancel), listener)
				.create().show();
			}
		});

		// 获取焦点 点击屏幕其他地方弹出消息会消失
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置允许在外点击消失
		m_popupWindow.setOutsideTouchable(true);
		// This first list has no "all" entry; the button's click handler rebuilds it with one
		// before the popup is ever shown.
		mCatalogList = mDataBaseAdapter.getCatalogsByBookType(mBookType);
		mCatalogAdapter = new CatalogAdapter();
		mListView.setAdapter(mCatalogAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int index, long id)
			{
				// Without a listener a tap does nothing: the button text stays and the popup stays
				// open.
				if (mOnItemClickListener != null)
				{
					mOnItemClickListener.onItemClick(parent, convertView, index, id, mCatalogList.get(index));
					setText(mCatalogList.get(index).getCatalogName());
					m_popupWindow.dismiss();
				}
			}
		});
		
		setBackgroundResource(R.drawable.btn_catalog);
		setText(context.getText(R.string.all_catalog));
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try {
					// Any open popup is closed before the list is reloaded and shown anchored
					// below the button; an exception from these steps is ignored, so the click
					// simply shows nothing.
					if (m_popupWindow.isShowing())
					{
						m_popupWindow.dismiss();
					}
					mCatalogList = mDataBaseAdapter.getCatalogsByBookType(mBookType);
					// 添加全部显示控件
					mCatalogList.add(new Catalog(0, mContext.getString(R.string.all_catalog), mBookType));
					mCatalogAdapter.notifyDataSetChanged();
					m_popupWindow.showAsDropDown(view);
				} catch (Exception localException) {
				}
			}
		});
	}

	class CatalogAdapter extends BaseAdapter
	{
		public CatalogAdapter() {
		}

		@Override
		public int getCount()
		{
			return mCatalogList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mCatalogList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row view is reused, and only its text is reset for the new position.
			if (convertView == null)
			{
				// 初始化布局
				convertView = mLayoutInflater.inflate(R.layout.list_item_morepopup, null);
			}
			TextView view = (TextView) convertView.findViewById(R.id.tv_list_item);
			view.setText(mCatalogList.get(position).getCatalogName());
			return convertView;
		}
	}
}
