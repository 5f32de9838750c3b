/*
 * Checks a book's licence XML file to decide whether the book may be opened on this device.
 * findAll walks the file with an XmlPullParser and builds Read entries from it. Read derives the
 * licence path from the book path and compares each entry's date range, read count and device id
 * with today's date and this device's UUID. It returns a status code that the caller turns into a
 * message.
 */
package com.open.openteach;

import android.util.Log;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.parser.Read;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 遍历授权文件
 * 
 */

public class PullBookParser {

	public static ArrayList<Read> findAll(String filenameXML) throws Exception {
		ArrayList<Read> list = null;
		Read read = null;

		File f =new File(filenameXML);
		InputStream in = new FileInputStream(f);
		

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser p = factory.newPullParser();
		p.setInput(in, "UTF-8");
		int eventType = p.getEventType();
		// nType records which section the parser is in. An item tag is read as a usage limit under
		// usageRestriction (0) and as a bound device under bindingDevice (1); items under verson
		// (2) are ignored.
		int nType = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// The parser reports START_DOCUMENT first, so list always exists before any tag
				// adds to it.
				list = new ArrayList<Read>();
				System.out.println("Start document");
				break;
			case XmlPullParser.START_TAG:
				String name = p.getName();
				if (name.equals("usageRestriction")) {
					nType = 0;
					// Each usageRestriction starts a new Read; it reaches the list only when a
					// later bindingDevice item sets its id.
					read = new Read();

				}

				else if (name.equals("bindingDevice")) {
					nType = 1;
				}

				else if (name.equals("verson")) {
					nType = 2;
				}

				else if (name.equals("item")) {

					if (nType == 0) {
						String sType = p.getAttributeValue(null, "type");
						System.out.println(sType);
						// Only items of type read set duration and maxCount; maxCount must parse
						// as an integer, or findAll throws NumberFormatException.
						if (p.getAttributeValue(null, "type").equals("read")) {
							read.setType(sType);
							System.out
									.println(p.getAttributeValue(null,
											"maxCount"));
							read.setDuration(p.getAttributeValue(null,
									"duration"));
							read.setMaxCount(Integer.parseInt(p
									.getAttributeValue(null, "maxCount")));
						}
					} else if (nType == 1) {
						read.setId(p.getAttributeValue(null, "id"));
						System.out.println(p.getAttributeValue(null, "id"));
						// The current Read object is updated and added for each device item, so
						// several device items add the same object several times, carrying the
						// last id set.
						list.add(read);
					}

				}
				System.out.println("Start tag " + name);
				break;
			case XmlPullParser.END_TAG:
				System.out.println("End tag " + p.getName());
				break;
			case XmlPullParser.TEXT:
				System.out.println("Text " + p.getText());
				break;
			}
			eventType = p.next();
		}
		return list;
	}

	
	
	/**
	 * Returns 1 when the licence is missing or unreadable, 2 when this device may open the book, 3
	 * when the licence is bound to another device, 4 when the read count is used up, and 5 when
	 * the date range does not cover today. Exceptions are printed, and the code reached so far is
	 * returned.
	 */
	public int Read(BookInfo bookInfo) {
		int msg = 1;
		try {
			// 与之对应的授权文件名字为电子书的名字+.xml

			// 获得电子书的路径
			String filepath = bookInfo.getFilePath();

			// 指出.出现的位置
			int nOff = filepath.indexOf('.');
			if (nOff > 0) {
				// The licence path is the book path cut at its first dot, plus .xml; e.g.
				// /sdcard/book.epub gives /sdcard/book.xml. A path with no dot, or one that starts
				// with a dot, leaves msg at 1.
				String filexml = filepath.substring(0, nOff) + ".xml";
				// 遍历读取授权文件
				ArrayList<Read> list = findAll(filexml);

				// Every entry is checked and each match overwrites msg, so the last matching entry
				// decides; an empty list or no match returns 1.
				for (Read read : list) {

					// msg=1 文件错误，msg=2 正常打开文件，msg=3 其他设备已打开该电子书，
					// msg=4 该设备超过最大阅读次数，msg=5 超过阅读时间

					// 获得开始时间
					String startTime = read.getDuration().substring(0,
							read.getDuration().indexOf("|"));
					// 获得结束时间
					String stoptTime = read.getDuration().substring(
							read.getDuration().indexOf("|") + 1);

					System.out.println(startTime);
					System.out.println(stoptTime);
					// 获得现在的系统时间
					String s3 = getNowTime();

					// 开始时间
					String s1 = startTime;

					// 结束时间
					String s2 = stoptTime;
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Calendar c1 = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					Calendar c3 = Calendar.getInstance();
					// All three values are parsed with the yyyy-MM-dd pattern, so each Calendar is
					// midnight of its day and the comparisons are by whole days.
					c1.setTime(df.parse(s1));
					c2.setTime(df.parse(s2));
					c3.setTime(df.parse(s3));
					// 获得授权文件中的maxCount
					int maxCount = 0;
					maxCount = read.getMaxCount();

					String deviceId = MyApplication.instance.getUUID();
					Log.i("TAG", read.toString());
					Log.i("LH", deviceId);
					Log.i("LH", read.getId());

					// Only code 2 counts the first and last day as inside the range. Codes 3 and 4
					// need today strictly inside it, and code 5 applies whenever today is not
					// strictly inside. So a same-device entry checked on its start day with
					// maxCount above 5 gets 2, not 5.
					if (c1.compareTo(c3) <= 0 && c2.compareTo(c3) >= 0
							&& maxCount > 5 && read.getId().equals(deviceId)) {
						msg = 2;

					}

					else if (c1.compareTo(c3) < 0 && c2.compareTo(c3) > 0
							&& maxCount > 5 && !read.getId().equals(deviceId)) {
						msg = 3;

					}

					else if (c1.compareTo(c3) < 0 && c2.compareTo(c3) > 0
							&& read.getId().equals(deviceId) && maxCount <= 5)// 已经超过最大读取次数
					{
						msg = 4;

					}

					else if (!(c1.compareTo(c3) < 0 && c2.compareTo(c3) > 0)
							&& maxCount > 5 && read.getId().equals(deviceId))// 授权过期
					{
						msg = 5;

					}

				}
				return msg;

			} else {
				msg = 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;

	}

	/**
	 * Returns today's date in the default time zone, in the same yyyy-MM-dd pattern used to parse
	 * the licence dates.
	 */
	public String getNowTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new Date());
		System.out.println(date);
		return date;
	}
}
