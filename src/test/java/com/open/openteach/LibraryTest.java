package com.open.openteach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixneren.encryption;
import com.open.openteach.entity.UserInfo;
import com.open.openteach.parser.BookRes;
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

/** J17: the library calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void encodedBookDecodesBackToTheSameBytes() throws Exception {
		byte[] book = new byte[5001];
		new Random(7).nextBytes(book);
		File dir = Files.createTempDirectory("book").toFile();
		File plain = new File(dir, "book.pdf");
		Files.write(plain.toPath(), book.clone());
		File coded = new File(dir, "book.enc");
		File decoded = new File(dir, "book.dec");

		assertEquals(book.length + 32, encryption.encode_java(plain.getPath(), coded.getPath()));
		assertFalse(java.util.Arrays.equals(book, java.util.Arrays.copyOfRange(Files.readAllBytes(coded.toPath()), 32, book.length + 32)));
		assertEquals(book.length, encryption.decode_java(coded.getPath(), decoded.getPath()));
		assertArrayEquals(book, Files.readAllBytes(decoded.toPath()));
	}

	@Test
	public void bookMapListsItsEntries() throws Exception {
		File map = File.createTempFile("map", ".xml");
		Files.write(map.toPath(), ("<map><direntry name=\"第一章\" page=\"3\" content=\"床前明月光\"/>"
				+ "<direntry name=\"第二章\" page=\"9\" content=\"春眠不觉晓\"></direntry></map>").getBytes("UTF-8"));
		List<BookRes> entries = PullBookMap.findAll(map.getPath());
		assertEquals(2, entries.size());
		assertEquals("第二章", entries.get(1).getName());
		assertEquals("9", entries.get(1).getPageNo());
		assertEquals("春眠不觉晓", entries.get(1).getContent());
	}

	@Test
	public void checkVersionHandlerReadsTheVersionAndFlagsABrokenDocument() {
		CheckVersionSaxHandler handler = (CheckVersionSaxHandler) SaxHandlerFactory.getInstance()
				.newDefaultHandler(XmlType.checkVersion);
		handler.parseXml(new ByteArrayInputStream(("<result xmlns=\"urn:shelf\"><value>0</value><version>12</version>"
				+ "<downloadUrl>http://apk.shelf.example/a.apk</downloadUrl></result>").getBytes()));
		assertEquals(0, handler.getReturnCode());
		assertEquals(12, handler.getInfos().version);
		assertEquals("http://apk.shelf.example/a.apk", handler.getInfos().downloadUrl);

		SaxHandler broken = SaxHandlerFactory.getInstance().newDefaultHandler(XmlType.checkVersion);
		broken.parseXml(new ByteArrayInputStream("<result><value>0</value>".getBytes()));
		assertNotEquals(0, broken.getReturnCode());
	}

	@Test
	public void insertUserInfoStoresTheUser() {
		UserInfo user = new UserInfo();
		user.setUserName("reader");
		user.setUserPassword("secret");
		user.setEmail("reader@shelf.example");
		user.setOrganization("书房");
		new DataBaseAdapter(RuntimeEnvironment.getApplication()).insertUserInfo(user);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("OpenTeach.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT UserName, Email, Organization FROM UserInfo", null);
		c.moveToFirst();
		assertEquals("reader", c.getString(0));
		assertEquals("reader@shelf.example", c.getString(1));
		assertEquals("书房", c.getString(2));
		c.close();
		db.close();
	}
}
