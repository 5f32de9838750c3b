/*
 * Keeps the app's local SQLite store of users, catalogs, books and audio chapters, and turns
 * stored rows into BookInfo, Chapter and Catalog objects. DBOpenHelper creates the four tables on
 * first open and rebuilds only BookInfo when the version rises. Most public methods open the
 * database through that one helper, run a single query or statement, and close it again in a
 * finally block, so no connection is held between calls. Most failures are caught inside the
 * method, so writes fail quietly and reads fall back to null or to a partly filled or empty list.
 * Download progress lives in the BookState and ChapterState columns, which the update methods
 * change and the list queries filter on. Covers are stored as small PNG blobs and read back
 * decoded, or drawn from a default background with the title on it.
 */
package com.open.openteach;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Catalog;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.entity.UserInfo;
import com.open.openteach.utils.ConstantUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DataBaseAdapter {

  /**
   * Used only as the log tag in updateBookInfoCatalog; onCreate logs under its own tag.
   */
  private static String TAG = "DataBaseAdapter";
  /**
   * File name that SQLiteOpenHelper opens in the app's database directory.
   */
  private static final String DB_NAME = "OpenTeach.db";
  // db version
  private static final int DB_VERSION = 2;
  /**
   * INTEGER PRIMARY KEY makes the column an alias for SQLite's rowid. Every insert here leaves it
   * out, so SQLite fills it with the next id.
   */
  static private final String COL_TYPE_AUTO_ID = "INTEGER PRIMARY KEY";
  static private final String COL_TYPE_TEXT = "TEXT";
  /**
   * Gets INTEGER affinity in SQLite, which holds the 64-bit byte counts for file and download
   * sizes.
   */
  static private final String COL_TYPE_BIGINT = "BIGINT";
  static private final String COL_TYPE_INT = "INT";
  static private final String COL_TYPE_BLOB = "BLOB";
  /**
   * The single helper behind every read and write; each method closes the database it got from
   * this helper before returning.
   */
  private DBOpenHelper mDBOpenHelper = null;
  /**
   * Needed only to load the default book_bg cover in getBitmapbyBookId.
   */
  private Context mContext;

  public DataBaseAdapter(Context context) {

    mContext = context;
    mDBOpenHelper = new DBOpenHelper(context);
  }

  /**
   * Adds one UserInfo row with the name, the hashed password, the email and the organization;
   * SQLite fills Id. Any failure is swallowed, including a null password (toCharArray throws
   * inside the try) or a missing PBKDF2 provider, so the caller cannot tell whether a row was
   * written.
   */
  public void insertUserInfo(UserInfo userInfo) {

    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      ContentValues values = new ContentValues(5);
      values.put("UserName", userInfo.getUserName());
      // Only a salted PBKDF2 hash of the password is kept, as "salt:hash" in Base64.
      byte[] salt = new byte[16];
      // A fresh 16-byte salt for each user, so two users with the same password still get
      // different stored strings.
      new SecureRandom().nextBytes(salt);
      // 10000 iterations and a 256-bit key length give a 32-byte hash. A later check must derive
      // the hash again with the stored salt and these same two numbers, or the hashes will never
      // match.
      byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
              new PBEKeySpec(userInfo.getUserPassword().toCharArray(), salt, 10000, 256)).getEncoded();
      // NO_WRAP keeps each part on one line. The 16-byte salt encodes to 24 characters and the
      // 32-byte hash to 44, so the stored text is 24 + 1 + 44 = 69 characters. The Base64 alphabet
      // has no colon, so splitting on the one colon recovers both parts.
      values.put("UserPassword", Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
              + Base64.encodeToString(hash, Base64.NO_WRAP));
      values.put("Email", userInfo.getEmail());
      values.put("Organization", userInfo.getOrganization());

      // The "id" null-column argument only matters for an empty values set, which cannot occur
      // here. The row id that insert returns, or -1 on failure, is not used.
      db.insert("UserInfo", "id", values);

    } catch (Exception e) {
    } finally {
      // Closing here means the next call through the helper opens the database again.
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Opens OpenTeach.db at DB_VERSION. onCreate runs when the file has no schema yet, and onUpgrade
   * runs when the stored version is lower.
   */
  private class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {

      super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized on the helper, so two threads that ask for a writable database at the same time
     * take turns. getReadableDatabase is not overridden and keeps its base behaviour.
     */
    @Override
    synchronized public SQLiteDatabase getWritableDatabase() {

      return super.getWritableDatabase();
    }

    /**
     * Runs once per fresh database file and builds all four tables in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

      Log.e("ltt", "db onCreate");
      createUserInfoTable(db);
      createBookInfoTable(db);
      createCatalogInfoTable(db);
      createChapterInfoTable(db);

    }

    /**
     * Runs for any rise in version, for example from 1 to 2. Only BookInfo is dropped and rebuilt,
     * so every book row, thumb and recent number is lost, while UserInfo, Catalog and ChapterInfo
     * keep their rows and their shape.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      db.execSQL("DROP TABLE IF EXISTS BookInfo");
      createBookInfoTable(db);
    }

    /**
     * Builds "CREATE TABLE name (col type,col type)" from the map. For {Id: INTEGER PRIMARY KEY,
     * UserName: TEXT} it produces "CREATE TABLE UserInfo (Id INTEGER PRIMARY KEY,UserName TEXT)".
     * Columns come in HashMap iteration order, not put order; every query here names its columns,
     * so that order does not matter.
     */
    private void createTable(SQLiteDatabase db, Map<String, String> columns,
                             String tablename) {

      StringBuilder createtablestr = new StringBuilder();
      createtablestr.append("CREATE TABLE " + tablename + " (");

      Iterator<Map.Entry<String, String>> iter = columns.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        createtablestr.append(entry.getKey()).append(" ").append(entry.getValue()).append(",");

      }

      // Strips the comma the loop leaves after the last column. The check fails for an empty map,
      // where the last character is the opening bracket.
      if (createtablestr.lastIndexOf(",") == (createtablestr.length() - 1)) {
        createtablestr.deleteCharAt(createtablestr.length() - 1);
      }

      createtablestr.append(")");

      // execSQL throws if the table already exists, so this must only run where the table is
      // absent: in onCreate, or in onUpgrade after the drop.
      db.execSQL(createtablestr.toString());

    }

    private void createUserInfoTable(SQLiteDatabase db) {

      HashMap<String, String> columns = new HashMap<String, String>();
      columns.put("Id", COL_TYPE_AUTO_ID);
      columns.put("UserName", COL_TYPE_TEXT);
      columns.put("UserPassword", COL_TYPE_TEXT);
      columns.put("Email", COL_TYPE_TEXT);
      columns.put("Organization", COL_TYPE_TEXT);

      createTable(db, columns, "UserInfo");

    }

    /**
     * BookType is declared TEXT, so the int that addCatalog binds is stored as text.
     */
    private void createCatalogInfoTable(SQLiteDatabase db) {

      HashMap<String, String> columns = new HashMap<String, String>();
      columns.put("Id", COL_TYPE_AUTO_ID);
      columns.put("CatalogName", COL_TYPE_TEXT);
      // 1为有声读物
      columns.put("BookType", COL_TYPE_TEXT);

      createTable(db, columns, "Catalog");

    }

    /**
     * Thumb holds the 87x127 PNG from convertBitMapToByteArray. RecentNo is raised to the current
     * maximum plus one by updateBookRecentNo, and getRecentlyBookInfos sorts on it.
     */
    private void createBookInfoTable(SQLiteDatabase db) {

      HashMap<String, String> columns = new HashMap<String, String>();
      columns.put("ID", COL_TYPE_AUTO_ID);
      columns.put("BookId", COL_TYPE_TEXT);
      columns.put("BookName", COL_TYPE_TEXT);
      columns.put("CatalogId", COL_TYPE_INT);
      columns.put("BookPath", COL_TYPE_TEXT);
      columns.put("RecentNo", COL_TYPE_INT);
      columns.put("ReadNum", COL_TYPE_INT);
      // 0为新书，１为正在下载，2为已下载，5为等待下载
      columns.put("BookState", COL_TYPE_INT);
      columns.put("FileSize", COL_TYPE_BIGINT);
      columns.put("DownloadSize", COL_TYPE_BIGINT);
      columns.put("Thumb", COL_TYPE_BLOB);
      columns.put("Author", COL_TYPE_TEXT);
      columns.put("Intro", COL_TYPE_TEXT);
      columns.put("bookType", COL_TYPE_INT);// 1为有声读物
      createTable(db, columns, "BookInfo");

    }

    /**
     * Chapters are found by the BookId and ChapterId pair, both TEXT. ChapterState uses the same
     * codes as BookState. Nothing makes the pair unique, so adding the same chapter twice leaves
     * two rows, and the single-row lookups take the first one found.
     */
    private void createChapterInfoTable(SQLiteDatabase db) {

      HashMap<String, String> columns = new HashMap<String, String>();
      columns.put("ID", COL_TYPE_AUTO_ID);
      columns.put("ChapterId", COL_TYPE_TEXT);
      columns.put("ChapterName", COL_TYPE_TEXT);
      columns.put("BookId", COL_TYPE_TEXT);
      columns.put("ChapterPath", COL_TYPE_TEXT);
      // 0为新书，１为正在下载，2为已下载，5为等待下载
      columns.put("ChapterState", COL_TYPE_INT);
      columns.put("FileSize", COL_TYPE_BIGINT);
      columns.put("DownloadSize", COL_TYPE_BIGINT);

      createTable(db, columns, "ChapterInfo");

    }
  }


  /**
   * Draws bookName in black 48px sans-serif, starting at x 50 with baseline y 200, and wraps it
   * into rows. Each character width is truncated to int before it is added. A row is drawn as soon
   * as the running width passes 250, and the character that crosses the limit stays in that row,
   * so a row can be wider than 250. Canvas draws straight into cover, so it must be mutable.
   */
  public void drawTextOnCover(Bitmap cover, String bookName) {

    // Wraps cover directly, so the text is painted into the caller's bitmap rather than into a
    // copy.
    Canvas canvas = new Canvas(cover);
    TextPaint paint = new TextPaint();
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setTextSize(48);
    paint.setColor(Color.BLACK);
    paint.setAntiAlias(true);
    paint.setDither(true);
    int texlen = 0;
    int rownum = 1;
    StringBuilder rowtxt = new StringBuilder(10);
    int startx = 50;
    int x = startx;
    int max_row_width = 250;
    int starty = 200;
    int texty = starty;
    boolean bOverHeight = false;
    float[] widths = new float[bookName.length()];
    paint.getTextWidths(bookName, 0, bookName.length(), widths);
    for (int i = 0; i < bookName.length(); i++) {
      texlen += widths[i];

      // With every character 30px wide, texlen is 240 after eight characters and 270 after the
      // ninth. The ninth character ends the row, and a row of nine is drawn.
      if (texlen > max_row_width) {
        rownum++;
        texlen = 0;

        rowtxt.append(bookName.charAt(i));
        canvas.drawText(rowtxt.toString(), x, texty, paint);
        rowtxt = new StringBuilder(10);
        // getFontMetricsInt(fm) fills fm and returns the font's recommended line spacing, so each
        // wrap moves the baseline down by one line.
        int height = paint.getFontMetricsInt(paint.getFontMetricsInt());
        texty += height;
        // Stops once the next baseline is within 60px of the bottom: on a 300px-high cover, any
        // baseline past 240. The row just drawn stays, and the remaining characters are dropped.
        if (texty > (cover.getHeight() - 60)) {
          bOverHeight = true;
          break;
        }

      } else {
        if (rowtxt != null) {
          rowtxt.append(bookName.charAt(i));
        }
      }
    }

    // Only a title that never wrapped is centred. On a 400px-wide cover with a 100px title, x =
    // (400 - 100) / 2 = 150. Wrapped titles keep the left margin of 50.
    if (rownum == 1) {
      x = (int) ((cover.getWidth() - paint.measureText(bookName)) / 2);
    }

    if (bOverHeight == true) {
      // Replacing at length() appends. rowtxt was emptied right after the last row was drawn, so
      // the final drawText shows "..." alone on the next line.
      rowtxt.replace(rowtxt.length(), rowtxt.length(), "...");
    }

    // Draws the text left after the last wrap, or the whole title when it never wrapped. If a wrap
    // fell on the title's last character, this draws an empty string.
    canvas.drawText(rowtxt.toString(), x, texty, paint);

  }

  /**
   * Returns the cover for the first BookInfo row with this id. That is the decoded Thumb blob when
   * one is stored, otherwise the book_bg drawable with the title drawn on it. Returns null when no
   * row matches or anything throws. BitmapFactory itself returns null for a blob it cannot decode.
   */
  public Bitmap getBitmapbyBookId(String bookId) {

    Bitmap bitmap = null;
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {

      // These names differ in case from the schema. SQLite identifiers ignore case, so bookinfo,
      // bookName and thumb resolve to BookInfo, BookName and Thumb.
      String sql = "SELECT bookName,thumb from bookinfo where bookId=?";
      cursor = db.rawQuery(sql, new String[]{bookId});
      while (cursor.moveToNext()) {

        String bookname = cursor.getString(0);
        byte[] bin = cursor.getBlob(1);
        if (bin != null) {
          bitmap = BitmapFactory.decodeByteArray(bin, 0, bin.length);
        } else {
          BitmapDrawable bmDraw = (BitmapDrawable) mContext.getResources()
                  .getDrawable(R.drawable.book_bg);
          Bitmap tempbm = bmDraw.getBitmap();
          // Bitmaps loaded from resources are immutable and Canvas needs a mutable one, so an
          // ARGB_8888 copy is made; drawing on the copy leaves the drawable's own bitmap
          // untouched.
          bitmap = tempbm.copy(Config.ARGB_8888, true);

          if (bookname != null && !bookname.isEmpty()) {
            drawTextOnCover(bitmap, bookname);
          }

        }
        // Returning inside the loop ignores any further rows with the same id; finally still
        // closes the cursor and the database.
        return bitmap;
      }

    } catch (Exception e) {

    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }

    return null;

  }

  /**
   * Fills a BookInfo from the first row for bookId, reading the fourteen columns by position, so
   * the indices must follow the SELECT order. A null blob leaves the thumb unset. Progress and tag
   * are not filled here, unlike in getBookInfosByBookTypeAndStatus. Returns null on no match or on
   * any failure.
   */
  public BookInfo getBookInfobyBookId(String bookId) {

    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {

      String sql = "SELECT id,bookId,bookName,catalogId,bookPath,recentNo,readNum,bookState,fileSize,downloadSize,thumb,author,intro,bookType from bookinfo where bookId=?";
      cursor = db.rawQuery(sql, new String[]{bookId});
      while (cursor.moveToNext()) {

        BookInfo bookInfo = new BookInfo();
        bookInfo.setId(cursor.getInt(0));
        bookInfo.setBookId(cursor.getString(1));
        bookInfo.setBookName(cursor.getString(2));
        bookInfo.setCatalogId(cursor.getInt(3));
        // The BookPath column becomes the object's file path, and BookState, two lines below,
        // becomes its download state.
        bookInfo.setFilePath(cursor.getString(4));
        bookInfo.setRecentNo(cursor.getLong(5));
        bookInfo.setReadnum(cursor.getInt(6));
        bookInfo.setDownloadState(cursor.getInt(7));
        bookInfo.setFileSize(cursor.getLong(8));
        bookInfo.setDownloadSize(cursor.getLong(9));

        byte[] bin = cursor.getBlob(10);
        if (bin != null) {
          bookInfo.setThumb(BitmapFactory.decodeByteArray(bin, 0, bin.length));

        }

        bookInfo.setAuthor(cursor.getString(11));
        bookInfo.setIntro(cursor.getString(12));
        bookInfo.setBookType(cursor.getInt(13));
        return bookInfo;

      }

    } catch (Exception e) {

    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();

      }
    }

    return null;
  }

  /**
   * Returns the first chapter matching both ids, or null. Unlike most reads here, it prints the
   * stack trace of a failure. getChapterInfoById reads the same columns in a different order.
   */
  public Chapter getChapterInfo(String bookid, String chapterid) {

    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {

      String sql = "SELECT FileSize,DownloadSize,ChapterPath,BookId,ChapterName,ID,ChapterState,ChapterId from ChapterInfo where BookId=? AND ChapterId=?";
      cursor = db.rawQuery(sql, new String[]{bookid, chapterid});
      while (cursor.moveToNext()) {

        Chapter chapter = new Chapter();
        chapter.setFileSize(cursor.getLong(0));
        chapter.setDownloadSize(cursor.getLong(1));
        chapter.setFilePath(cursor.getString(2));
        chapter.setBookId(cursor.getString(3));
        chapter.setChapterName(cursor.getString(4));
        chapter.setId(cursor.getInt(5));
        chapter.setDownloadState(cursor.getInt(6));
        chapter.setChapterId(cursor.getString(7));
        return chapter;

      }
    } catch (Exception e) {
      e.printStackTrace();

    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return null;

  }

  /**
   * Scales any bitmap to a fixed 87x127 image and returns it as PNG bytes, or returns null for a
   * null bitmap. The whole source is stretched into the target with no regard for shape, so a
   * 300x300 image becomes 87x127. The source bitmap is left as it is; only the temporary one is
   * recycled.
   */
  private byte[] convertBitMapToByteArray(Bitmap bitmap) {

    byte[] returnresult = null;

    if (bitmap == null) {
      return returnresult;
    }

    if (bitmap != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {

        Bitmap outbitmap = Bitmap.createBitmap(87, 127, Config.RGB_565);
        Canvas canvas = new Canvas(outbitmap);
        Paint outpaint = new Paint();
        outpaint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight()), new Rect(0, 0, 87, 127), outpaint);
        // PNG is lossless, so the quality value 100 has no effect. RGB_565 has no alpha channel,
        // so any transparency in the source is lost.
        outbitmap.compress(CompressFormat.PNG, 100, baos);
        returnresult = baos.toByteArray();
        baos.close();
        outbitmap.recycle();

        return returnresult;
      } catch (IOException e) {

        return null;
      }
    }
    return returnresult;
  }

  /**
   * Inserts a catalog name and book type; SQLite fills Id. Names are not checked for duplicates,
   * so getCatalogByName returns whichever matching row the query yields first.
   */
  public void addCatalog(Catalog catalog) {

    String sql = "insert into catalog(catalogname,bookType)values(?,?)";

    Object[] argsObjects = {catalog.getCatalogName(), catalog.getBookType()};

    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sql, argsObjects);

    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Inserts one book row. The twelve placeholders match the twelve listed columns by position. No
   * existing row is checked, so adding the same bookId twice leaves two rows, and the lookups by
   * id return the first.
   */
  public void addBook(BookInfo bookinfo) {

    String sql = "insert into bookinfo(bookId,bookName,catalogId,bookPath,recentNo,readnum,bookstate,filesize,downloadsize,thumb,author,booktype)" +
            "values(?,?,?,?,?,?,?,?,?,?,?,?)";
    Object[] argsObjects = new Object[12];
    argsObjects[0] = bookinfo.getBookId();
    argsObjects[1] = bookinfo.getBookName();
    argsObjects[2] = bookinfo.getCatalogId();
    argsObjects[3] = bookinfo.getFilePath();
    argsObjects[4] = bookinfo.getRecentNo();
    argsObjects[5] = bookinfo.getReadnum();
    argsObjects[6] = bookinfo.getDownloadState();
    argsObjects[7] = bookinfo.getFileSize();
    argsObjects[8] = bookinfo.getDownloadSize();
    // Index 9, the thumb slot, is never assigned, so it binds null and the row starts with no
    // cover until updateBookThumb sets one. Intro is not in the column list, so it starts null as
    // well.
    argsObjects[10] = bookinfo.getAuthor();
    argsObjects[11] = bookinfo.getBookType();

    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {

      db.execSQL(sql, argsObjects);

    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Renames every row with this bookid; if none matches, nothing changes and nothing is reported.
   */
  public void updateBookName(String bookid, String bookname) {

    String sqlstr = "UPDATE bookinfo SET bookname=? WHERE bookid=?";
    Object[] args = {bookname, bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  public void updateBookFilePath(String bookid, String filepath) {

    String sqlstr = "UPDATE bookinfo SET bookPath=? WHERE bookid=?";
    Object[] args = {filepath, bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * The image is converted before the database opens and outside the try. A null bmp stores NULL,
   * which getBitmapbyBookId treats as no cover, so it draws the default instead.
   */
  public void updateBookThumb(String bookid, Bitmap bmp) {

    String sqlstr = "UPDATE bookinfo SET thumb=? WHERE bookid=?";
    Object[] args = {convertBitMapToByteArray(bmp), bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {

      db.execSQL(sqlstr, args);
    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Overwrites only the name and author, matching on bookInfo's own BookId; every other column is
   * kept.
   */
  public void updateBookInfoByXmlInfo(BookInfo bookInfo) {

    String sqlstr = "UPDATE bookinfo SET bookname=?,author=?  WHERE bookid=?";
    Object[] args = {bookInfo.getBookName(), bookInfo.getAuthor(),
            bookInfo.getBookId()};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Removes only BookInfo rows. Chapter rows for the book stay, whereas deleteBookInfoList also
   * clears them when the list holds an audio book.
   */
  public void deleteBookInfo(String bookid) {

    String sqlstr = "delete from bookinfo WHERE bookid=?";
    Object[] args = {bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Stores the bytes fetched so far. The list reads turn this value, together with FileSize, into
   * a percentage.
   */
  public void updateBookDownloadSize(String bookid, long downloadSize) {

    String sqlstr = "UPDATE bookinfo SET downloadSize=? WHERE bookid=?";
    Object[] args = {downloadSize, bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Moves every book waiting to download (state 5) back to new (state 0) in a single statement.
   */
  public void updateWaitingBooks() {

    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      String sql = "update bookinfo set bookstate=0 where bookstate=5";

      db.execSQL(sql);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * The state is one of the BookState codes listed in the table comment. getDownloadingCount and
   * the list reads filter on it.
   */
  public void updateBookDownloadState(String bookid, int bookstate) {

    String sqlstr = "UPDATE bookinfo SET bookstate=? WHERE bookid= ?";
    Object[] args = {bookstate, bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * A stored size of 0 or less makes the list reads skip the progress calculation for that book.
   */
  public void updateBookFileSize(String bookid, long fileSize) {

    String sqlstr = "UPDATE bookinfo SET fileSize=? WHERE bookid=?";
    Object[] args = {fileSize, bookid};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Lists at most 12 downloaded books (state 2): highest RecentNo first, and highest id first when
   * RecentNo ties. Thumb is selected but not decoded, so these objects have no cover. If a read
   * fails partway, the rows read so far are returned.
   */
  public List<BookInfo> getRecentlyBookInfos() {

    List<BookInfo> bookList = new ArrayList<BookInfo>();
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT id,bookId,bookName,catalogId,bookPath,recentNo,readNum,bookState,fileSize,downloadSize,thumb,author,intro,bookType from bookinfo where bookstate=2 order by recentno desc ,id desc limit 12";
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.setId(cursor.getInt(0));
        bookInfo.setBookId(cursor.getString(1));
        bookInfo.setBookName(cursor.getString(2));
        bookInfo.setCatalogId(cursor.getInt(3));
        bookInfo.setFilePath(cursor.getString(4));
        bookInfo.setRecentNo(cursor.getLong(5));
        bookInfo.setReadnum(cursor.getInt(6));
        bookInfo.setDownloadState(cursor.getInt(7));
        bookInfo.setFileSize(cursor.getLong(8));
        bookInfo.setDownloadSize(cursor.getLong(9));
        bookInfo.setAuthor(cursor.getString(11));
        bookInfo.setIntro(cursor.getString(12));
        bookInfo.setBookType(cursor.getInt(13));
        bookList.add(bookInfo);
      }
      return bookList;
    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return bookList;

  }

  /**
   * For two books it runs "update bookinfo set catalogid =? WHERE bookid in (?,?)" with args
   * [catalogid, id1, id2]. catalogid is added first because its placeholder comes first.
   * Placeholders are bound in the same order as the list is iterated.
   */
  public void updateBookInfoCatalog(List<BookInfo> bookInfoList,
                                    int catalogid) {

    StringBuilder bookidstr = new StringBuilder("");
    List<Object> argList = new ArrayList<Object>();
    argList.add(catalogid);
    Iterator<BookInfo> iterator = bookInfoList.iterator();

    while (iterator.hasNext()) {

      BookInfo bookInfo = iterator.next();
      // one placeholder per book id
      bookidstr.append("?,");
      argList.add(bookInfo.getBookId());

    }
    // Guards deleteCharAt when the list is empty and no placeholder was added.
    if (bookidstr.length() > 0) {
      bookidstr.deleteCharAt(bookidstr.length() - 1);
    }

    String sqlstr = "update bookinfo set catalogid =? WHERE bookid in ("
            + bookidstr + ")";
    Object[] args = argList.toArray();
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {

      db.execSQL(sqlstr, args);
    } catch (Exception e) {

      Log.e(TAG, e.getMessage());
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Deletes the listed books in one statement. When at least one of them is an audio book, it also
   * deletes chapter rows. Both statements use the same placeholder list, so the same args array
   * fits both.
   */
  public void deleteBookInfoList(List<BookInfo> bookInfoList) {

    String tempstr = "";
    List<Object> bookIds = new ArrayList<Object>();
    boolean isTingBook = false;

    Iterator<BookInfo> iterator = bookInfoList.iterator();
    while (iterator.hasNext()) {

      BookInfo book = iterator.next();
      // one placeholder per book id
      tempstr += "?,";
      bookIds.add(book.getBookId());
      if (book.getBookType() == ConstantUtil.TING_BOOK_TYPE) {

        isTingBook = true;
      }
    }
    // The list must not be empty: with no books, tempstr is "" and substring(0, -1) throws
    // StringIndexOutOfBoundsException before the database is opened.
    tempstr = tempstr.substring(0, tempstr.length() - 1);
    String sqlstr = String.format("delete from  bookinfo  WHERE bookid in (%s)",
            tempstr);
    Object[] args = bookIds.toArray();
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
      // Once any audio book is in the list, chapters are deleted for every id in the list, not
      // just the audio ones.
      if (isTingBook) {
        sqlstr = String.format(
                "delete from chapterinfo WHERE bookid in (%s)", tempstr);
        db.execSQL(sqlstr, args);

      }

    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }

  }

  /**
   * Builds the download queue in a fixed order: books being downloaded, then chapters being
   * downloaded, then waiting books, then waiting chapters. Books come only from
   * ConstantUtil.BOOK_TYPE. Each of the four reads opens and closes the database on its own.
   */
  public List<DownloadInfo> getAllNeedDownloadedData() {

    List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
    downloadList.addAll(getBookInfosByBookTypeAndStatus(ConstantUtil.BOOK_TYPE, ConstantUtil.BOOK_STATUS_DOWNLOADING));
    downloadList.addAll(getChapterInfosByStatus(ConstantUtil.BOOK_STATUS_DOWNLOADING));
    downloadList.addAll(getBookInfosByBookTypeAndStatus(ConstantUtil.BOOK_TYPE, ConstantUtil.BOOK_STATUS_WAIT_FOR_DOWNLOAD));
    downloadList.addAll(getChapterInfosByStatus(ConstantUtil.BOOK_STATUS_WAIT_FOR_DOWNLOAD));
    return downloadList;
  }

  /**
   * A catalogid of 0 means all catalogs and reuses getBookInfosByBookTypeAndStatus, which decodes
   * thumbs and sets tags. Any other id runs a filtered query that does neither.
   */
  public List<BookInfo> getAllDownloadedBookInfos(int booktype, int catalogid) {

    List<BookInfo> bookList = new ArrayList<BookInfo>();
    if (catalogid == 0) {

      bookList = getBookInfosByBookTypeAndStatus(booktype, ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);

    } else {

      SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
      Cursor cursor = null;
      try {
        String sql = "SELECT id,bookId,bookName,catalogId,bookPath,recentNo,readNum,bookState,fileSize,downloadSize,thumb,author,intro,bookType from bookinfo where bookstate=2 and bookType=? and catalogid =? order by id desc ";
        String[] args = {String.valueOf(booktype),
                String.valueOf(catalogid)};

        cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
          BookInfo bookInfo = new BookInfo();
          bookInfo.setId(cursor.getInt(0));
          bookInfo.setBookId(cursor.getString(1));
          bookInfo.setBookName(cursor.getString(2));
          bookInfo.setCatalogId(cursor.getInt(3));
          bookInfo.setFilePath(cursor.getString(4));
          bookInfo.setRecentNo(cursor.getLong(5));
          bookInfo.setReadnum(cursor.getInt(6));
          bookInfo.setDownloadState(cursor.getInt(7));
          bookInfo.setFileSize(cursor.getLong(8));
          bookInfo.setDownloadSize(cursor.getLong(9));
          bookInfo.setAuthor(cursor.getString(11));
          bookInfo.setIntro(cursor.getString(12));
          bookInfo.setBookType(cursor.getInt(13));
          bookList.add(bookInfo);
        }
        return bookList;
      } catch (Exception e) {
        e.fillInStackTrace();
      } finally {
        if (cursor != null) {
          cursor.close();
        }
        if (db != null) {
          db.close();
        }
      }
    }
    return bookList;
  }

  /**
   * Both ints are bound as strings. SQLite applies numeric affinity when comparing them with the
   * INT columns, so 1 matches '1'. On failure, the rows read so far are returned.
   */
  public List<BookInfo> getBookInfosByBookTypeAndStatus(int booktype,
                                                        int bookstate) {

    List<BookInfo> bookInfoList = new ArrayList<BookInfo>();
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {

      String sql = "SELECT id,bookId,bookName,catalogId,bookPath,recentNo,readNum,bookState,fileSize,downloadSize,thumb,author,intro,bookType from bookinfo where bookType=? and bookstate=? order by id desc";

      String[] args = {String.valueOf(booktype),
              String.valueOf(bookstate)};

      cursor = db.rawQuery(sql, args);
      while (cursor.moveToNext()) {
        BookInfo bookinfo = new BookInfo();
        bookinfo.setId(cursor.getInt(0));
        bookinfo.setBookId(cursor.getString(1));
        bookinfo.setBookName(cursor.getString(2));
        bookinfo.setCatalogId(cursor.getInt(3));
        bookinfo.setFilePath(cursor.getString(4));
        bookinfo.setRecentNo(cursor.getLong(5));
        bookinfo.setReadnum(cursor.getInt(6));
        bookinfo.setDownloadState(cursor.getInt(7));
        bookinfo.setFileSize(cursor.getLong(8));
        bookinfo.setDownloadSize(cursor.getLong(9));

        // For example, 512000 bytes of 2048000: 512000 * 100 / 2048000 = 25. Progress is computed
        // only for the downloading state, and only when the size is positive, which also rules out
        // dividing by zero.
        if (bookstate == ConstantUtil.BOOK_STATUS_DOWNLOADING && cursor.getLong(8) > 0) {
          int progress = (int) ((cursor.getLong(9) * 100) / (cursor
                  .getInt(8)));
          bookinfo.setProgress(progress);

        }

        // Books are tagged with their bookId. getChapterInfosByStatus tags chapters with bookId
        // followed by chapterId.
        bookinfo.setTag(cursor.getString(1));
        byte[] bin = cursor.getBlob(10);
        if (bin != null) {
          bookinfo.setThumb(BitmapFactory
                  .decodeByteArray(bin, 0, bin.length));

        }

        bookinfo.setAuthor(cursor.getString(11));
        bookinfo.setIntro(cursor.getString(12));
        bookinfo.setBookType(cursor.getInt(13));
        bookInfoList.add(bookinfo);

      }
      return bookInfoList;
    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();

      }
    }
    return bookInfoList;
  }

  /**
   * Returns the bookId of the newest row, by id, whose name contains bookname, or null. SQLite
   * LIKE ignores ASCII case by default, and any % or _ in bookname acts as a wildcard.
   */
  public String getBookIdByBookName(String bookname) {

    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT bookId from bookinfo where bookName like ? order by id desc";
      cursor = db.rawQuery(sql, new String[]{"%" + bookname + "%"});
      while (cursor.moveToNext()) {

        return cursor.getString(0);
      }

    } catch (Exception e) {

    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();

      }
    }
    return null;
  }

  /**
   * Same mapping as getBookInfosByBookTypeAndStatus, but filtered by a substring of the name and a
   * state instead of by type.
   */
  public List<BookInfo> getBookInfosByBookName(String bookname,
                                               int bookstate) {

    List<BookInfo> bookInfoList = new ArrayList<BookInfo>();

    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();

    Cursor cursor = null;
    try {
      String sql = "SELECT id,bookId,bookName,catalogId,bookPath,recentNo,readNum,bookState,fileSize,downloadSize,thumb,author,intro,bookType from bookinfo where bookName like ? and bookstate = ? order by id desc";
      String[] args = {"%" + bookname + "%",
              String.valueOf(bookstate)};

      cursor = db.rawQuery(sql, args);
      while (cursor.moveToNext()) {

        BookInfo bookinfo = new BookInfo();

        bookinfo.setId(cursor.getInt(0));
        bookinfo.setBookId(cursor.getString(1));
        bookinfo.setBookName(cursor.getString(2));
        bookinfo.setCatalogId(cursor.getInt(3));
        bookinfo.setFilePath(cursor.getString(4));
        bookinfo.setRecentNo(cursor.getLong(5));
        bookinfo.setReadnum(cursor.getInt(6));
        bookinfo.setDownloadState(cursor.getInt(7));
        bookinfo.setFileSize(cursor.getLong(8));
        bookinfo.setDownloadSize(cursor.getLong(9));

        if (bookstate == ConstantUtil.BOOK_STATUS_DOWNLOADING && cursor.getLong(8) > 0) {
          int progress = (int) ((cursor.getLong(9) * 100) / (cursor
                  .getInt(8)));
          bookinfo.setProgress(progress);
        }

        bookinfo.setTag(cursor.getString(1));
        byte[] bin = cursor.getBlob(10);
        if (bin != null) {

          bookinfo.setThumb(BitmapFactory
                  .decodeByteArray(bin, 0, bin.length));

        }

        bookinfo.setAuthor(cursor.getString(11));
        bookinfo.setIntro(cursor.getString(12));
        bookinfo.setBookType(cursor.getInt(13));
        bookInfoList.add(bookinfo);

      }
      return bookInfoList;
    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return bookInfoList;
  }

  /**
   * Returns every chapter in the given state, in no set order. Each tag joins bookId and
   * chapterId, so "B12" and "C3" give "B12C3". Progress uses the same 0 to 100 formula as for
   * books.
   */
  public List<Chapter> getChapterInfosByStatus(int status) {

    List<Chapter> chapterInfoList = new ArrayList<Chapter>();
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT id,chapterid,chapterName,bookid,chapterpath,chapterstate,fileSize,downloadSize from ChapterInfo where ChapterState=?";
      String[] args = {String.valueOf(status)};

      cursor = db.rawQuery(sql, args);

      while (cursor.moveToNext()) {
        Chapter chapterInfo = new Chapter();
        chapterInfo.setId(cursor.getInt(0));
        chapterInfo.setChapterId(cursor.getString(1));
        chapterInfo.setChapterName(cursor.getString(2));
        chapterInfo.setBookId(cursor.getString(3));
        chapterInfo.setFilePath(cursor.getString(4));
        chapterInfo.setDownloadState(cursor.getInt(5));
        chapterInfo.setTag(cursor.getString(3)
                + cursor.getString(1));
        chapterInfo.setFileSize(cursor.getLong(6));
        chapterInfo.setDownloadSize(cursor.getLong(7));

        if (status == ConstantUtil.BOOK_STATUS_DOWNLOADING && cursor.getLong(6) > 0) {
          chapterInfo
                  .setProgress((int) ((cursor.getLong(7) * 100) / (cursor
                          .getLong(6))));
        }
        chapterInfoList.add(chapterInfo);

      }

      return chapterInfoList;

    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return chapterInfoList;
  }

  /**
   * Counts only books in state 1; chapters are not included. count(*) always returns one row, so
   * the loop returns on its first pass. The value 0 remains only when the query fails.
   */
  public int getDownloadingCount() {

    int count = 0;
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT count(*) FROM bookInfo WHERE bookstate=1";
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        count = cursor.getInt(0);
        return count;
      }

    } catch (Exception e) {
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }

    return count;
  }

  /**
   * Returns the downloaded chapters (state 2) of one book in no set order, without tags or
   * progress; the list is empty on no match or failure.
   */
  public List<Chapter> getChaptersByBookId(String bookid) {

    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    List<Chapter> mChapters = new ArrayList<Chapter>();
    Cursor cursor = null;
    try {

      String sql = "SELECT id,chapterid,chapterName,bookid,chapterpath,chapterstate,fileSize,downloadSize from ChapterInfo where bookId=? and ChapterState=2";
      cursor = db.rawQuery(sql, new String[]{bookid});

      while (cursor.moveToNext()) {

        Chapter chapterInfo = new Chapter();
        chapterInfo.setId(cursor.getInt(0));
        chapterInfo.setChapterId(cursor.getString(1));
        chapterInfo.setChapterName(cursor.getString(2));
        chapterInfo.setBookId(cursor.getString(3));
        chapterInfo.setFilePath(cursor.getString(4));
        chapterInfo.setDownloadState(cursor.getInt(5));
        chapterInfo.setFileSize(cursor.getLong(6));
        chapterInfo.setDownloadSize(cursor.getLong(7));

        mChapters.add(chapterInfo);

      }

    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }

    return mChapters;
  }

  /**
   * Returns the first chapter matching both ids, or null. It does not filter on state.
   */
  public Chapter getChapterInfoById(String bookId, String chapterId) {

    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {

      String sql = "SELECT id,chapterid,chapterName,bookid,chapterpath,chapterstate,fileSize,downloadSize from chapterInfo where bookId=? and chapterid=?";
      cursor = db.rawQuery(sql, new String[]{bookId, chapterId});
      while (cursor.moveToNext()) {

        Chapter chapterInfo = new Chapter();
        chapterInfo.setId(cursor.getInt(0));
        chapterInfo.setChapterId(cursor.getString(1));
        chapterInfo.setChapterName(cursor.getString(2));
        chapterInfo.setBookId(cursor.getString(3));

        chapterInfo.setFilePath(cursor.getString(4));
        chapterInfo.setDownloadState(cursor.getInt(5));
        chapterInfo.setFileSize(cursor.getLong(6));
        chapterInfo.setDownloadSize(cursor.getLong(7));

        return chapterInfo;

      }
    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {

      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return null;
  }

  /**
   * Inserts one chapter. The seven values follow the column list by position, and the pair of ids
   * is not checked for an existing row.
   */
  public void addChapterInfo(Chapter chapterInfo) {

    String sql = "insert into chapterInfo(chapterId,chapterName,bookId,chapterPath,chapterstate,filesize,downloadsize)"
            + "values(?,?,?,?,?,?,?)";
    Object[] argsObjects = {chapterInfo.getChapterId(),
            chapterInfo.getChapterName(), chapterInfo.getBookId(),
            chapterInfo.getFilePath(), chapterInfo.getDownloadState(),
            chapterInfo.getFileSize(), chapterInfo.getDownloadSize()};

    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {

      db.execSQL(sql, argsObjects);

    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Both ids are upper-cased before binding. SQLite's = compares text with case, so only rows
   * stored in upper case match. A null id throws NullPointerException before the database is
   * opened.
   */
  public void updateChapterDownloadState(String bookId, String chapterid,
                                         int state) {

    String sqlstr = "UPDATE chapterinfo SET chapterstate=? WHERE bookid= ? and chapterid=?";
    Object[] args = {state, bookId.toUpperCase(),
            chapterid.toUpperCase()};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Moves every chapter waiting to download (state 5) back to new (state 0), mirroring
   * updateWaitingBooks.
   */
  public void updateWaitingChapters() {

    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();

    try {
      String sql = "update chapterinfo set chapterstate=0 where chapterstate=5";
      db.execSQL(sql);

    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Writes the bytes fetched so far for one chapter; getChapterInfosByStatus derives progress from
   * it.
   */
  public void updateChapterDownloadSize(String bookId, String chapterId,
                                        long downloadSize) {

    String sqlstr = "UPDATE chapterinfo SET downloadsize=? WHERE bookid=? and chapterid=?";
    Object[] args = {downloadSize, bookId, chapterId};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Sets the chapter's total size; a size of 0 or less turns off its progress calculation.
   */
  public void updateChapterFileSize(String bookid, String chapterId,
                                    long filesize) {

    String sqlstr = "UPDATE chapterinfo SET fileSize=? WHERE bookid=? and chapterid=?";
    Object[] args = {filesize, bookid, chapterId};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Points the chapter at a new local file. The rows are found by matching the two ids exactly.
   */
  public void updateChapterFilePath(String bookid, String chapterId,
                                    String filepath) {

    String sqlstr = "UPDATE chapterinfo SET ChapterPath=? WHERE bookid=? and chapterId=?";
    Object[] args = {filepath, bookid, chapterId};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {
      e.fillInStackTrace();

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * max() always returns exactly one row, which is returned at once. The fallback 0 is reached
   * only when the query throws.
   */
  public long getMaxRecentNo() {

    long recentNo = 0;
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {

      String sql = "SELECT max(recentno) from bookinfo ";
      cursor = db.rawQuery(sql, null);

      while (cursor.moveToNext()) {
        return cursor.getLong(0);
      }

    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return recentNo;
  }

  /**
   * Rewrites the path of every book whose path ends with fileName. The char '%' joined to a String
   * gives a String, so "a.epub" becomes the pattern "%a.epub", which matches
   * "/sdcard/books/a.epub". Any % or _ in fileName also acts as a wildcard.
   */
  public void updateFilePath(String fileName, String newFilePath) {

    String tempstr = "UPDATE bookinfo SET bookPath=? WHERE bookpath like ?";
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    Object[] args = {newFilePath, '%' + fileName};
    try {
      db.execSQL(tempstr, args);

    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }

    }
  }

  /**
   * Sets the book's RecentNo one above the current maximum: with a maximum of 7 it becomes 8, so
   * the book sorts first in getRecentlyBookInfos. Reading and writing use two separate open and
   * close cycles.
   */
  public void updateBookRecentNo(String bookId) {

    long recentno = getMaxRecentNo() + 1;
    String sqlstr = "UPDATE bookinfo SET recentno=? WHERE bookid=?";
    Object[] args = {recentno, bookId};
    SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
    try {
      db.execSQL(sqlstr, args);
    } catch (Exception e) {

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * booktype is written into the SQL text as a decimal integer rather than bound. The list is
   * empty when nothing matches.
   */
  public List<Catalog> getCatalogsByBookType(int booktype) {

    List<Catalog> catalogList = new ArrayList<Catalog>();
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = String
              .format("SELECT id,catalogname,booktype from catalog where booktype=%d",
                      booktype);
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {

        Catalog catalog = new Catalog();
        catalog.setCatalogId(cursor.getInt(0));
        catalog.setCatalogName(cursor.getString(1));
        catalog.setBookType(cursor.getInt(2));
        catalogList.add(catalog);

      }

      return catalogList;
    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return catalogList;
  }

  /**
   * The name is bound and the type is formatted into the SQL text. String.valueOf turns a null
   * name into the string "null". null is returned only when the query itself fails before the
   * catalog is created.
   */
  public Catalog getCatalogByName(String catalogName, int booktype) {
    
    SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
    Catalog catalog = null;
    Cursor cursor = null;
    try {
      
      String sql = String
              .format("SELECT id,catalogname,booktype from catalog where catalogName=? AND booktype=%d",
                      booktype);
      cursor = db.rawQuery(sql, new String[]{String.valueOf(catalogName)});
      // without a matching row the getters throw and an empty catalog is returned
      cursor.moveToNext();
      catalog = new Catalog();
      catalog.setCatalogId(cursor.getInt(0));
      catalog.setCatalogName(cursor.getString(1));
      catalog.setBookType(cursor.getInt(2));
      
    } catch (Exception e) {
      e.fillInStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return catalog;
  }
}
