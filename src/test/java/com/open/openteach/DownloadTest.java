/*
 * Robolectric tests of the download paths: cloud books and chapters fetched by scanning a code,
 * unfinished packages, box codes on and off the box's WiFi, the download page, box discovery by
 * NetStateService and completion through DownloadManager. Setup writes two books into a temporary
 * folder, serves it with ShelfServer, resets the shelf's static box fields and puts the device on
 * WiFi. Tests read results through DataBaseAdapter; they wait for state 2 after a finished
 * download and state 3 after a failed one.
 */
package com.open.openteach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ShelfServer;

/** Downloads from the cloud and the box, the download page, box discovery. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private ShelfServer cloud;
	private MyShelfActivityNew shelf;
	private DataBaseAdapter db;
	private Path data;

	@Before
	public void setUp() throws Exception {
		data = Files.createTempDirectory("cloud");
		book(data, "101", "静夜思", "李白");
		Path ting = book(data, "202", "春晓", "孟浩然");
		// Only book 202 gets a chapter file, 3.mp3 of 3000 bytes, which the chapter test fetches
		// with the code ending /202/3 and checks by its length.
		Files.write(ting.resolve("3.mp3"), new byte[3000]);
		// the scanned cloud URLs have no port: the cloud stand-in answers on port 80
		cloud = new ShelfServer(80, data.toFile()).start();
		MyApplication.Ip = "127.0.0.1";
		MyApplication.Port = 80;
		// These statics carry box state across tests, so each test starts with no box address
		// known and no box error.
		MyShelfActivityNew.weishufang_error = false;
		MyShelfActivityNew.weishufangWifiIp = null;
		MyShelfActivityNew.weishufangWifiIpFromContent = null;
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		Shelf.service.onDestroy();
		cloud.stop();
	}

	/**
	 * Each book folder holds a __meta.xml naming the main file and giving its title and author, a
	 * 2048-byte main file and a 64-byte cover; the cloud tests expect that title and author on the
	 * stored row.
	 */
	private static Path book(Path data, String id, String name, String author) throws Exception {
		Path dir = Files.createDirectories(data.resolve(id));
		Files.write(dir.resolve("__meta.xml"), ("<book><main src=\"" + name + ".pdf\"/><Book_info book_name=\"" + name
				+ "\" author=\"" + author + "\"/></book>").getBytes("UTF-8"));
		Files.write(dir.resolve(name + ".pdf"), new byte[2048]);
		Files.write(dir.resolve("__cover.jpg"), new byte[64]);
		return dir;
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type removes the active network; any other type makes a connected network of
		// that type active.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void startShelf() {
		shelf = Shelf.start().get();
		db = new DataBaseAdapter(shelf);
	}

	private void scan(String code) {
		// A scan arrives as the scanner's activity result: request code 0, RESULT_OK and the code
		// in the "result" extra.
		shelf.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", code));
	}

	private void waitForBookState(String bookId, int state) {
		// The row may not exist yet when the wait starts, so null is checked before the state is
		// read.
		Shelf.waitFor(() -> db.getBookInfobyBookId(bookId) != null && db.getBookInfobyBookId(bookId).getDownloadState() == state);
	}

	private BookInfo firstRecent() throws Exception {
		ListView list = (ListView) Shelf.page(shelf, 0).findViewById(R.id.list_books);
		// The recent page's adapter groups books into rows; this takes the first book of the first
		// row.
		return ((RecentlyPageViewContent.ShelfViewAdapter) list.getAdapter()).mRows.get(0).pubList.get(0);
	}

	private ListView list(int page, int id) throws Exception {
		return (ListView) Shelf.page(shelf, page).findViewById(id);
	}

	@Test
	public void cloudBookIsFetchedUnpackedAndShelved() throws Exception {
		startShelf();
		// On mobile data the app asks before downloading, and the test confirms with the positive
		// button.
		network(ConnectivityManager.TYPE_MOBILE);
		scan("http://cloud.shelf.example/shelf/101/0");
		Shelf.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After state 2 the row points at the unpacked PDF and the downloaded zip is gone.
		waitForBookState("101", 2);

		BookInfo book = db.getBookInfobyBookId("101");
		assertEquals("静夜思", book.getBookName());
		assertEquals("李白", book.getAuthor());
		File folder = new File(Utils.getBookPath(shelf), "101");
		assertEquals(new File(folder, "静夜思.pdf").getPath(), book.getFilePath());
		assertTrue(new File(folder, "静夜思.pdf").isFile());
		assertFalse(new File(folder, "101.zip").exists());
		Shelf.waitFor(() -> db.getBitmapbyBookId("101") != null);
		assertEquals("101", firstRecent().getBookId());
		assertEquals("静夜思", ((BookInfo) list(1, R.id.list_books).getAdapter().getItem(0)).getBookName());

		network(ConnectivityManager.TYPE_WIFI);
		scan("http://cloud.shelf.example/shelf/101/0");
		// Scanning a finished book again, now on WiFi, only shows the toast saying no download is
		// needed.
		assertEquals(shelf.getString(R.string.no_need_download), ShadowToast.getTextOfLatestToast());

		// Without a network, a scan of another book ends with the network error toast.
		network(-1);
		scan("http://cloud.shelf.example/shelf/102/0");
		Shelf.waitFor(() -> shelf.getString(R.string.net_connection_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A book an earlier run left unfinished: its row and folder, and downloaded bytes of its package. */
	private File unfinished(String id, byte[] onDisk, long fileSize) throws Exception {
		File folder = new File(Utils.getBookPath(shelf), id);
		folder.mkdirs();
		if (onDisk != null) {
			Files.write(new File(folder, id + ".zip").toPath(), onDisk);
		}
		BookInfo book = new BookInfo();
		book.setBookId(id);
		// State 4 is the unfinished state these tests start from. downloadSize is the byte count
		// on disk, or 100 when there is no file.
		book.setDownloadState(4);
		book.setFilePath(folder.getPath());
		book.setFileSize(fileSize);
		book.setDownloadSize(onDisk == null ? 100 : onDisk.length);
		db.addBook(book);
		return folder;
	}

	@Test
	public void unfinishedPackagesResumeRestartOrFailWhenTheyDoNotUnpack() throws Exception {
		startShelf();
		book(data, "103", "登鹳雀楼", "王之涣");
		byte[] pkg;
		// The whole package is read straight from the server, so the test knows its length and can
		// write its first 100 bytes as a partial download.
		try (InputStream in = new URL("http://cloud.shelf.example/shelf/101/0").openStream()) {
			pkg = in.readAllBytes();
		}
		// First case: 100 real bytes are on disk, so the download resumes and downloadSize ends at
		// the full length.
		File folder = unfinished("101", java.util.Arrays.copyOf(pkg, 100), pkg.length);
		scan("http://cloud.shelf.example/shelf/101/0");
		waitForBookState("101", 2);
		assertTrue(new File(folder, "静夜思.pdf").isFile());
		assertEquals(pkg.length, db.getBookInfobyBookId("101").getDownloadSize());

		// Second case: no file on disk but a recorded size of 100; the book still ends downloaded.
		folder = unfinished("202", null, pkg.length);
		scan("http://cloud.shelf.example/shelf/202/0");
		waitForBookState("202", 2);
		assertTrue(new File(folder, "春晓.pdf").isFile());

		// Third case: a full-length file of zeros that does not unpack, so the book ends in state
		// 3 with a failure toast; a second scan then downloads it properly.
		unfinished("103", new byte[pkg.length], pkg.length);
		scan("http://cloud.shelf.example/shelf/103/0");
		waitForBookState("103", 3);
		Shelf.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith(shelf.getString(R.string.download_fail)));
		scan("http://cloud.shelf.example/shelf/103/0");
		waitForBookState("103", 2);
	}

	@Test
	public void cloudAudioChapterIsFetchedAndTheQueueMovesOn() throws Exception {
		startShelf();
		// The last path part 3 picks chapter 3 of book 202, while 0 asks for the whole book.
		scan("http://cloud.shelf.example/shelf/202/3");
		Shelf.waitFor(() -> db.getChapterInfoById("202", "3") != null && db.getChapterInfoById("202", "3").getDownloadState() == 2);
		Chapter chapter = db.getChapterInfoById("202", "3");
		File mp3 = new File(new File(Utils.getAudioPath(shelf), "202"), "3.mp3");
		assertEquals(mp3.getPath(), chapter.getFilePath());
		assertEquals(3000, mp3.length());
		scan("http://cloud.shelf.example/shelf/202/3");
		assertEquals(shelf.getString(R.string.no_need_download), ShadowToast.getTextOfLatestToast());

		// A book queued after the chapter still finishes, which shows the queue moves on.
		scan("http://cloud.shelf.example/shelf/101/0");
		waitForBookState("101", 2);
	}

	@Test
	public void boxCodeOffTheBoxWifiOffersTheCloud() throws Exception {
		startShelf();
		// Both codes are expected to be refused with the invalid-code toast; the reset lets the
		// second assertion see a fresh toast.
		scan("http://192.168.100.1:55555/download.aspx?id=9003&booktype=1&ext=mp3&name=第五回");
		assertEquals(shelf.getString(R.string.invalid_zxing), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		scan("download.aspx?id=101&booktype=book&ext=pdf&name=静夜思");
		assertEquals(shelf.getString(R.string.invalid_zxing), ShadowToast.getTextOfLatestToast());

		// A book code scanned off the box's WiFi asks whether to use the box; the negative button
		// takes the cloud instead, which downloads book 101 from the cloud server.
		scan("http://192.168.100.1:55555/download.aspx?id=101&booktype=0&ext=pdf&name=静夜思");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(R.string.select_weishufang), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForBookState("101", 2);
		assertTrue(new File(new File(Utils.getBookPath(shelf), "101"), "静夜思.pdf").isFile());
	}

	@Test
	public void downloadPageListsProgressAndCancelRemovesADownload() throws Exception {
		// Rows are added before the shelf starts so the download page lists them: 301 in state 1
		// and 302 in state 5, both at 300 of 1200 bytes.
		DataBaseAdapter setup = new DataBaseAdapter(RuntimeEnvironment.getApplication());
		for (String id : new String[] {"301", "302"}) {
			BookInfo b = new BookInfo();
			b.setBookId(id);
			b.setBookName("书" + id);
			b.setDownloadState(id.equals("301") ? 1 : 5);
			b.setFileSize(1200);
			b.setDownloadSize(300);
			setup.addBook(b);
		}
		startShelf();
		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager_content);
		// Page 2 of the pager is the download page; idling the main looper lets it build.
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		ListView downloads = list(2, R.id.downloadlist_lv);
		assertEquals(2, downloads.getCount());
		// Measuring and laying out the list makes it create the child views the test reads.
		downloads.measure(0, 0);
		downloads.layout(0, 0, 320, 480);
		View running = downloads.getChildAt(0);
		assertEquals("书301", ((TextView) running.findViewById(R.id.text_bookname)).getText().toString());
		// 300 of 1200 bytes shows as 25% for the row in state 1.
		assertEquals("25%", ((TextView) running.findViewById(R.id.download_percent_tv)).getText().toString());
		View waiting = downloads.getChildAt(1);
		// The row in state 5 shows the waiting text in place of a percentage.
		assertEquals(shelf.getString(R.string.wait_for_download),
				((TextView) waiting.findViewById(R.id.download_percent_tv)).getText().toString());

		waiting.findViewById(R.id.cancel_download_btn).performClick();
		assertEquals(1, downloads.getAdapter().getCount());
		// Cancelling drops the row from the list and stores state 6 for it.
		assertEquals(6, db.getBookInfobyBookId("302").getDownloadState());
	}

	/**
	 * Puts the device on the box's WiFi and has the box announce address until heard holds, then
	 * destroys the service while it waits for the next announcement.
	 */
	private static void boxAnnounces(String address, BooleanSupplier heard) throws Exception {
		// An SSID starting with wsf satisfies Utils.isWeishufang, and setUp has already made WiFi
		// the active network.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("wsf-box");
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(wifi);
		NetStateService service = Robolectric.buildService(NetStateService.class).create().get();
		// The box announces every 200 ms for at most 15 s, until heard holds; the 1.5 s pause
		// afterwards puts onDestroy in the time while the service waits for the next announcement.
		long end = System.currentTimeMillis() + 15000;
		while (!heard.getAsBoolean() && System.currentTimeMillis() < end) {
			// The announcement is a fixed prefix, then &, then the address; the test expects the
			// service to record the part after &.
			ShelfServer.announce("wsf1234567890&" + address);
			Thread.sleep(200);
		}
		Thread.sleep(1500);
		service.onDestroy();
	}

	@Test
	public void netStateServiceRecordsTheBoxAnnouncement() throws Exception {
		startShelf();
		// heard holds once the address from the announcement has been stored.
		boxAnnounces("10.20.30.40", () -> MyShelfActivityNew.weishufangWifiIpFromContent != null);
		assertNotNull(MyShelfActivityNew.weishufangWifiIp);
		assertEquals("10.20.30.40", MyShelfActivityNew.weishufangWifiIpFromContent);
		// Destroyed, the service stops listening even while it waits for an announcement.
		Shelf.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("NetStateService$BroadcastThread")));
	}

	@Test
	public void boxAudioChapterArrivesThroughTheAnnouncedAddress() throws Exception {
		Path data = Files.createTempDirectory("box");
		byte[] mp3 = new byte[1500];
		mp3[7] = 5;
		Files.write(Files.createDirectories(data.resolve("9003")).resolve("5.mp3"), mp3);
		// The box server listens on 55555, the port in the box codes, and serves chapter 5 of
		// 9003, whose one nonzero byte lets the comparison catch a file of zeros.
		ShelfServer box = new ShelfServer(55555, data.toFile()).start();
		try {
			startShelf();
			boxAnnounces("127.0.0.1", () -> MyShelfActivityNew.weishufangWifiIp != null);
			scan("http://192.168.100.1:55555/download.aspx?id=9003&booktype=1&ext=5.mp3&name=第五回");
			Shelf.waitFor(() -> db.getChapterInfoById("9003", "5") != null && db.getChapterInfoById("9003", "5").getDownloadState() == 2);
			// A box chapter is saved as id-chapter.mp3, here 9003-5.mp3, under Tings/9003.
			File file = new File(new File(Utils.getAudioPath(shelf), "9003"), "9003-5.mp3");
			assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
			scan("http://192.168.100.1:55555/download.aspx?id=9003&booktype=1&ext=5.mp3&name=第五回");
			assertEquals(shelf.getString(R.string.no_need_download), ShadowToast.getTextOfLatestToast());
		} finally {
			box.stop();
		}
	}

	@Test
	public void systemDownloadOfABookMarksItDownloaded() throws Exception {
		startShelf();
		BookInfo b = new BookInfo();
		b.setBookId("401");
		b.setDownloadState(1);
		// The row starts in state 1, so its change to 2 shows the completion broadcast was
		// handled.
		db.addBook(b);
		DownloadManager dm = (DownloadManager) shelf.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://cloud.shelf.example/401.pdf"));
		request.setTitle("401.pdf");
		long id = dm.enqueue(request);
		// The shadow marks the request successful, and the broadcast carries the enqueue id for
		// the receiver to look up.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		shelf.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Shelf.waitFor(() -> shelf.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, db.getBookInfobyBookId("401").getDownloadState());
	}
}
