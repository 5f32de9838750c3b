/*
 * Exercises the app's library code directly, without any activity: the file coder in encryption,
 * the pull parsers for a book's meta and map files, the SAX handlers that SaxHandlerFactory builds
 * for book-info and version documents, and DataBaseAdapter's writes and upgrade path. Each test
 * builds its input in a temp file or a byte stream, calls one entry point and checks the result.
 * The database tests run under Robolectric, so the application's database path OpenTeach.db is
 * shared with the adapter. The upgrade test has to create its version-1 file before the first
 * DataBaseAdapter is constructed.
 */
package com.open.openteach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixneren.encryption;
import com.open.openteach.entity.UserInfo;
import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.parser.Book;
import com.open.openteach.parser.BookRes;
import com.open.openteach.parser.PullBook;
import com.open.openteach.parser.PullBookMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void encodedBookDecodesBackToTheSameBytes() throws Exception {
		// The fixed seed 7 makes the 5001 input bytes the same on every run.
		byte[] book = new byte[5001];
		new Random(7).nextBytes(book);
		File dir = Files.createTempDirectory("book").toFile();
		File plain = new File(dir, "book.pdf");
		// A copy is written, and book itself stays the expected value for the checks below.
		Files.write(plain.toPath(), book.clone());
		File coded = new File(dir, "book.enc");
		File decoded = new File(dir, "book.dec");

		// encode_java returns the length it wrote: for 5001 input bytes the test expects 5033,
		// which is 32 bytes more than the input.
		assertEquals(book.length + 32, encryption.encode_java(plain.getPath(), coded.getPath()));
		// The bytes after the first 32 must differ from the plain input, so the coder changes the
		// content and does not just put 32 bytes in front of it.
		assertFalse(java.util.Arrays.equals(book, java.util.Arrays.copyOfRange(Files.readAllBytes(coded.toPath()), 32, book.length + 32)));
		// Decoding returns the plain length again, 5001, and the next check requires the exact
		// same bytes.
		assertEquals(book.length, encryption.decode_java(coded.getPath(), decoded.getPath()));
		assertArrayEquals(book, Files.readAllBytes(decoded.toPath()));

		// A file that was never coded, here the plain pdf, is rejected by decode_java with -1.
		assertEquals(-1, encryption.decode_java(plain.getPath(), decoded.getPath()));
	}

	@Test
	public void bookMetaNamesItsBookOnce() throws Exception {
		File meta = File.createTempFile("meta", ".xml");
		// The meta file holds a main element with src, followed by a Book_info element with
		// book_name; both must fold into a single Book.
		Files.write(meta.toPath(), "<book><main src=\"a.pdf\"/><Book_info book_name=\"静夜思\"/></book>".getBytes("UTF-8"));
		List<Book> books = PullBook.findAll(meta.getPath());
		assertEquals(1, books.size());
		assertEquals("a.pdf", books.get(0).getFilename());
		assertEquals("静夜思", books.get(0).getBookname());
	}

	@Test
	public void bookInfoHandlerKeepsTextDeliveredInPieces() {
		// The handler is chosen by XmlType; for viewBookInfoByCode, getInfos yields a BookInfo.
		// The document uses a default namespace and an &amp; entity, and SAX parsers may report
		// text around an entity in separate characters calls, so the handler has to join the
		// pieces.
		SaxHandler handler = SaxHandlerFactory.getInstance().newDefaultHandler(XmlType.viewBookInfoByCode);
		handler.parseXml(new ByteArrayInputStream(("<result xmlns=\"urn:shelf\"><value>0</value><bookInfo><bookId>7</bookId>"
				+ "<bookName>春&amp;秋</bookName><authorName>左丘明</authorName></bookInfo></result>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		// getReturnCode follows the value element, which is 0 here.
		assertEquals(0, handler.getReturnCode());
		// The entity is decoded and both pieces are kept, which gives 春&秋.
		assertEquals("春&秋", ((BookInfo) handler.getInfos()).getBookName());
		assertEquals("左丘明", ((BookInfo) handler.getInfos()).getAuthor());
	}

	@Test
	public void bookMapListsItsEntries() throws Exception {
		File map = File.createTempFile("map", ".xml");
		// One direntry is self-closed and the other has an end tag; each must count once, which
		// gives 2 entries.
		Files.write(map.toPath(), ("<map><direntry name=\"第一章\" page=\"3\" content=\"床前明月光\"/>"
				+ "<direntry name=\"第二章\" page=\"9\" content=\"春眠不觉晓\"></direntry></map>").getBytes("UTF-8"));
		List<BookRes> entries = PullBookMap.findAll(map.getPath());
		assertEquals(2, entries.size());
		assertEquals("第二章", entries.get(1).getName());
		// The page attribute stays a string, "9", and is not parsed into a number.
		assertEquals("9", entries.get(1).getPageNo());
		assertEquals("春眠不觉晓", entries.get(1).getContent());
	}

	@Test
	public void checkVersionHandlerReadsTheVersionAndFlagsABrokenDocument() {
		// The cast is needed for the typed getInfos, whose result carries the version and
		// downloadUrl fields.
		CheckVersionSaxHandler handler = (CheckVersionSaxHandler) SaxHandlerFactory.getInstance()
				.newDefaultHandler(XmlType.checkVersion);
		handler.parseXml(new ByteArrayInputStream(("<result xmlns=\"urn:shelf\"><value>0</value><version>12</version>"
				+ "<downloadUrl>http://apk.shelf.example/a.apk</downloadUrl></result>").getBytes()));
		assertEquals(0, handler.getReturnCode());
		// The version text 12 is parsed into an int.
		assertEquals(12, handler.getInfos().version);
		assertEquals("http://apk.shelf.example/a.apk", handler.getInfos().downloadUrl);

		// A fresh handler is taken for the truncated document.
		SaxHandler broken = SaxHandlerFactory.getInstance().newDefaultHandler(XmlType.checkVersion);
		// The document stops before its end tag. The parse error must show as a non-zero return
		// code: an exception escaping parseXml would fail the test.
		broken.parseXml(new ByteArrayInputStream("<result><value>0</value>".getBytes()));
		assertNotEquals(0, broken.getReturnCode());
	}

	@Test
	public void insertUserInfoStoresTheUser() {
		// The test reads the row back through its own read-only connection, so it checks what
		// reached the file and not the adapter's state.
		UserInfo user = new UserInfo();
		user.setUserName("reader");
		user.setUserPassword("secret");
		user.setEmail("reader@shelf.example");
		user.setOrganization("书房");
		new DataBaseAdapter(RuntimeEnvironment.getApplication()).insertUserInfo(user);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("OpenTeach.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT UserName, Email, Organization, UserPassword FROM UserInfo", null);
		c.moveToFirst();
		assertEquals("reader", c.getString(0));
		assertEquals("reader@shelf.example", c.getString(1));
		assertEquals("书房", c.getString(2));
		// The stored password must not contain the plain text; how it is stored is not checked.
		assertFalse(c.getString(3).contains("secret"));
		c.close();
		db.close();
	}

	@Test
	public void databaseUpgradesKeepsSmallCoversAndQueuesDownloadsOfUnknownSize() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Writes OpenTeach.db with the older tables before any DataBaseAdapter opens it, so that
		// the adapter's first open meets a version-1 file. In that file BookInfo has only ID and
		// BookId.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("OpenTeach.db"), null);
		old.execSQL("CREATE TABLE UserInfo (Id INTEGER PRIMARY KEY)");
		old.execSQL("CREATE TABLE BookInfo (ID INTEGER PRIMARY KEY, BookId TEXT)");
		old.execSQL("CREATE TABLE Catalog (Id INTEGER PRIMARY KEY, CatalogName TEXT, BookType TEXT)");
		old.execSQL("CREATE TABLE ChapterInfo (ID INTEGER PRIMARY KEY, ChapterId TEXT, ChapterName TEXT, BookId TEXT,"
				+ " ChapterPath TEXT, ChapterState INT, FileSize BIGINT, DownloadSize BIGINT)");
		// setVersion stores SQLite's user_version, which marks the file as schema version 1.
		old.setVersion(1);
		old.close();

		DataBaseAdapter db = new DataBaseAdapter(app);
		// Adds two books and two chapters, all in download state 1. Id "1" has known sizes (book
		// 2048, chapter 1200); id "2" has size 0.
		for (String id : new String[] { "1", "2" }) {
			BookInfo book = new BookInfo();
			book.setBookId(id);
			book.setDownloadState(1);
			book.setFileSize(id.equals("1") ? 2048 : 0);
			book.setDownloadSize(512);
			db.addBook(book);
			Chapter chapter = new Chapter();
			chapter.setBookId("9");
			chapter.setChapterId(id);
			chapter.setDownloadState(1);
			chapter.setFileSize(id.equals("1") ? 1200 : 0);
			db.addChapterInfo(chapter);
		}
		// All four rows must count as needing download, including the two with size 0, so a size
		// of 0 does not drop a row from the queue.
		assertEquals(4, db.getAllNeedDownloadedData().size());

		// A 400x600 bitmap is stored as book 1's cover and read back 87 wide, so the stored
		// thumbnail is scaled down and not kept at 400.
		db.updateBookThumb("1", android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888));
		assertEquals(87, db.getBitmapbyBookId("1").getWidth());
	}
}
