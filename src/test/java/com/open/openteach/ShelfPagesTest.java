/*
 * Drives the shelf activity through its pages with four books already in place. put writes each
 * book's row and a 2048-byte file, then startShelf opens the shelf through Shelf.start. Page 0 is
 * the recently read page and page 1 the books page. The helpers read the pages' adapters, and
 * laidOut forces a layout so that list rows exist to be clicked. No licence file exists unless
 * writeLicence makes one, so opening a book ends in a licence toast. stopService destroys the
 * DownloadService that Shelf created.
 */
package com.open.openteach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Catalog;
import com.open.openteach.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The shelf's pages, catalogs, editing, search and menu, on downloaded books. */
@RunWith(RobolectricTestRunner.class)
public class ShelfPagesTest {
	private DataBaseAdapter db;
	private MyShelfActivityNew shelf;

	@Before
	public void putBooks() throws Exception {
		db = new DataBaseAdapter(RuntimeEnvironment.getApplication());
		// The arguments are id, name, author, book type, download state and recent number. Book 3
		// has state 1 and book 4 has type 1; the tests below show that only state 2 appears on
		// either page, and that type 1 stays off the books page.
		put("1", "静夜思", "李白", 0, 2, 1);
		put("2", "春晓", "孟浩然", 0, 2, 5);
		put("3", "登鹳雀楼", "王之涣", 0, 1, 9);
		put("4", "听书", "朗读者", 1, 2, 0);
	}

	@After
	public void stopService() {
		// Shelf.service is static, so this destroys the service of the latest start.
		if (Shelf.service != null) {
			Shelf.service.onDestroy();
		}
	}

	/** A book as a finished download leaves it: its row and its folder OpenTeach/Books/<bookId>. */
	private void put(String id, String name, String author, int type, int state, long recentNo) throws Exception {
		File folder = new File(Utils.getBookPath(RuntimeEnvironment.getApplication()), id);
		folder.mkdirs();
		// The file is named after the book with a .pdf extension; writeLicence later derives the
		// licence path from this path.
		File file = new File(folder, name + ".pdf");
		Files.write(file.toPath(), new byte[2048]);
		BookInfo book = new BookInfo();
		book.setBookId(id);
		book.setBookName(name);
		book.setAuthor(author);
		book.setBookType(type);
		book.setDownloadState(state);
		book.setRecentNo(recentNo);
		book.setFilePath(file.getPath());
		db.addBook(book);
	}

	private void startShelf() {
		shelf = Shelf.start().get();
	}

	private PageViewContent page(int index) throws Exception {
		return Shelf.page(shelf, index);
	}

	/**
	 * A ListView creates row views only when it is laid out, so this measures it at exactly
	 * 320x2000 and lays it out at that size, after which getChildAt returns real rows. Call it
	 * again after the data changes to get fresh rows.
	 */
	private static ListView laidOut(View parent, int id) {
		ListView list = (ListView) parent.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 2000);
		return list;
	}

	/**
	 * The recent page's adapter groups books into rows of covers; this reads the books of row 0
	 * only, in display order.
	 */
	private List<String> recentIds() throws Exception {
		ListView list = (ListView) page(0).findViewById(R.id.list_books);
		List<String> ids = new ArrayList<String>();
		for (BookInfo b : ((RecentlyPageViewContent.ShelfViewAdapter) list.getAdapter()).mRows.get(0).pubList) {
			ids.add(b.getBookId());
		}
		return ids;
	}

	/**
	 * The books page adapter has one BookInfo per item; the names come back in adapter order.
	 */
	private List<String> bookNames() throws Exception {
		ListView list = (ListView) page(1).findViewById(R.id.list_books);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((BookInfo) list.getAdapter().getItem(i)).getBookName());
		}
		return names;
	}

	/**
	 * Builds licence XML with a read period and one bound device id. It is written beside the book
	 * under the same name with .xml, by cutting the path at its first '.': …/1/静夜思.pdf becomes
	 * …/1/静夜思.xml.
	 */
	private static void writeLicence(File book, String deviceId) throws Exception {
		String xml = "<rights><usageRestriction><item type=\"read\" duration=\"2000-01-01|2999-12-31\" maxCount=\"10\"/>"
				+ "</usageRestriction><bindingDevice><item id=\"" + deviceId + "\"/></bindingDevice></rights>";
		String path = book.getPath();
		Files.write(new File(path.substring(0, path.indexOf('.')) + ".xml").toPath(), xml.getBytes("UTF-8"));
	}

	@Test
	public void recentPageOrdersByRecentReadingAndChecksTheLicence() throws Exception {
		startShelf();
		// The order follows the recent number from the highest: book 2 (5), book 1 (1), book 4
		// (0). Book 3 has 9 but state 1, so it is absent.
		assertEquals(java.util.Arrays.asList("2", "1", "4"), recentIds());

		ListView list = laidOut(page(0), R.id.list_books);
		View row = list.getChildAt(0);
		// The second slot of row 0, book2, holds book 1. With no .xml beside the book, the toast
		// reports the missing licence file.
		row.findViewById(R.id.book2).performClick();
		assertEquals("没有授权文件", ShadowToast.getTextOfLatestToast());

		// A licence bound to another device id is found but rejected, and the Dec folder beside
		// Books must stay empty.
		writeLicence(new File(db.getBookInfobyBookId("1").getFilePath()), "another-device");
		row.findViewById(R.id.book2).performClick();
		assertEquals("不是有效的授权文件", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(Utils.getBookPath(shelf), "../Dec").list().length);

		// Reports book 1 as opened through the activity's private open-status listener; the recent
		// page must then put book 1 first.
		Field listener = MyShelfActivityNew.class.getDeclaredField("mBookOpenStatusListener");
		listener.setAccessible(true);
		BookInfo opened = new BookInfo();
		opened.setBookId("1");
		((MyShelfActivityNew.OnBookOpenStatusChangedListener) listener.get(shelf)).onBookOpened(opened);
		assertEquals("1", recentIds().get(0));
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp")
	public void recentRowsHoldAtMostEightCoversAndRecycledRowsHideUnusedSlots() throws Exception {
		for (int i = 5; i <= 10; i++) {
			put(String.valueOf(i), "书" + i, "作者", 0, 2, 20 + i);
		}
		startShelf();
		ListView list = (ListView) page(0).findViewById(R.id.list_books);
		RecentlyPageViewContent.ShelfViewAdapter adapter = (RecentlyPageViewContent.ShelfViewAdapter) list.getAdapter();
		assertEquals(8, adapter.mRows.get(0).pubList.size());
		// With a null convertView, row 0 is inflated fresh and all eight slots are shown.
		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.book8).getVisibility());
		// Passing row 0's view back as convertView for row 1 reuses it. Only slot 1 is filled, so
		// slot 2 and the later slots must be set GONE and not keep showing row 0's covers.
		row = adapter.getView(1, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.book1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.book2).getVisibility());
	}

	@Test
	public void booksPageListsDownloadedTextBooksAndChecksTheLicenceOnTap() throws Exception {
		startShelf();
		// Only downloaded books of type 0 are listed: book 3 (state 1) and book 4 (type 1) are
		// left out.
		assertEquals(java.util.Arrays.asList("春晓", "静夜思"), bookNames());
		ListView list = laidOut(page(1), R.id.list_books);
		assertEquals("孟浩然", ((TextView) list.getChildAt(0).findViewById(R.id.text_bookauthor)).getText().toString());
		// A tap on a row goes through the same licence check as the recent page.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("没有授权文件", ShadowToast.getTextOfLatestToast());
	}

	private ListView openCatalogs() throws Exception {
		// The dropdown opens a PopupWindow, and the catalog list is taken from the content view of
		// the latest popup.
		page(1).findViewById(R.id.dropdownspinner).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.list_catalog);
	}

	private void addCatalog(ListView catalogs, String name) {
		((View) catalogs.getParent()).findViewById(R.id.btn_addcatalog).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_catalogname)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void catalogsAreAddedWithinTheLimitAndFilterTheBooks() throws Exception {
		startShelf();
		ListView catalogs = openCatalogs();
		// Eleven characters are refused with the word-limit toast and no catalog is stored; the
		// two-character name after it is accepted.
		addCatalog(catalogs, "一二三四五六七八九十一");
		assertEquals(shelf.getString(R.string.category_word_limit), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getCatalogsByBookType(0).size());
		addCatalog(catalogs, "唐诗");
		assertEquals(shelf.getString(R.string.add_catalog_ok), ShadowToast.getTextOfLatestToast());
		// Catalogs are kept per book type, and the new one lies under type 0.
		Catalog tang = db.getCatalogsByBookType(0).get(0);
		assertEquals("唐诗", tang.getCatalogName());
		List<BookInfo> one = new ArrayList<BookInfo>();
		one.add(db.getBookInfobyBookId("1"));
		// Book 1 is put into the catalog through the adapter directly, not through the screen.
		db.updateBookInfoCatalog(one, tang.getCatalogId());

		catalogs = openCatalogs();
		// Two entries are listed: the new catalog at position 0, and at position 1 the entry that
		// shows all books again.
		assertEquals(2, catalogs.getAdapter().getCount());
		// Choosing the catalog filters the page to book 1 and puts the catalog's name on the
		// dropdown.
		catalogs.performItemClick(null, 0, 0);
		assertEquals(java.util.Arrays.asList("静夜思"), bookNames());
		assertEquals("唐诗", ((TextView) page(1).findViewById(R.id.dropdownspinner)).getText().toString());
		openCatalogs().performItemClick(null, 1, 1);
		assertEquals(java.util.Arrays.asList("春晓", "静夜思"), bookNames());
	}

	@Test
	public void editingMovesAndDeletesTheCheckedBooks() throws Exception {
		startShelf();
		View books = page(1);
		// btn_set enters edit mode, which shows layout_set.
		books.findViewById(R.id.btn_set).performClick();
		assertEquals(View.VISIBLE, books.findViewById(R.id.layout_set).getVisibility());

		// With no catalog, move answers no_catalog even though no book is checked either; delete
		// with nothing checked asks for a book to be chosen.
		books.findViewById(R.id.btn_move).performClick();
		assertEquals(shelf.getString(R.string.no_catalog), ShadowToast.getTextOfLatestToast());
		books.findViewById(R.id.btn_del).performClick();
		assertEquals(shelf.getString(R.string.choose_book_to_del), ShadowToast.getTextOfLatestToast());

		Catalog catalog = new Catalog(0, "唐诗", 0);
		// The catalog is added to the database after the shelf has started, and the move dialog
		// must still offer it.
		db.addCatalog(catalog);
		ListView list = laidOut(books, R.id.list_books);
		// Row 1 is book 1, since the list shows book 2 first; in edit mode the click checks it.
		list.performItemClick(list.getChildAt(1), 1, 1);
		books.findViewById(R.id.btn_move).performClick();
		// The positive button moves the checked book into the catalog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(shelf.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		assertEquals(db.getCatalogsByBookType(0).get(0).getCatalogId(), db.getBookInfobyBookId("1").getCatalogId());

		// Rows are laid out again after the change. Book 1 is still listed after the delete below,
		// so the move cleared its check and only book 2, at row 0, gets deleted.
		list = laidOut(books, R.id.list_books);
		list.performItemClick(list.getChildAt(0), 0, 0);
		books.findViewById(R.id.btn_del).performClick();
		assertEquals(shelf.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// Delete removes the book's folder, its database row and its place on both pages.
		assertFalse(new File(Utils.getBookPath(shelf), "2").exists());
		assertEquals(null, db.getBookInfobyBookId("2"));
		assertEquals(java.util.Arrays.asList("静夜思"), bookNames());
		assertFalse(recentIds().contains("2"));

		books.findViewById(R.id.btn_exit).performClick();
		assertEquals(View.GONE, books.findViewById(R.id.layout_set).getVisibility());
	}

	@Test
	public void searchListsHitsShowsTheMissedTextAndIgnoresEmptyInput() {
		// SearchActivity runs without the shelf or the service and searches the rows that @Before
		// put in place.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.msearch);
		ListView list = (ListView) search.findViewById(R.id.list_books);
		View noResult = search.findViewById(R.id.linbook);

		// With empty input nothing is listed and the no-result panel stays hidden.
		search.findViewById(R.id.txsearch).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.GONE, noResult.getVisibility());

		// "春" matches only 春晓 among the downloaded books.
		input.setText("春");
		search.findViewById(R.id.txsearch).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("春晓", ((BookInfo) list.getAdapter().getItem(0)).getBookName());
		// The search list is laid out through the decor view so that its row can be clicked; the
		// result goes through the licence check.
		laidOut(search.getWindow().getDecorView(), R.id.list_books);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("没有授权文件", ShadowToast.getTextOfLatestToast());

		// A search with no match shows linbook, with the searched text in textbook.
		input.setText("秋");
		search.findViewById(R.id.txsearch).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, noResult.getVisibility());
		assertEquals("秋", ((TextView) search.findViewById(R.id.textbook)).getText().toString());
	}

	@Test
	public void menuSharesShowsTheVersionAndBackAsksBeforeExit() {
		startShelf();
		shadowOf(shelf).clickMenuItem(R.id.menu_share);
		// Share goes through a chooser; its inner intent carries share_text formatted with the
		// download link.
		Intent chooser = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(String.format(shelf.getString(R.string.share_text), "http://apk.shelf.example/android/apk/Latest_wsf.apk"),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(shelf).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		// Back is consumed and asks in a dialog, and the activity keeps running until the dialog
		// is answered.
		assertTrue(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出？", shadowOf(exit).getTitle().toString());
		assertFalse(shelf.isFinishing());
	}
}
