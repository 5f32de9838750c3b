/*
 * Checks the app's start-up: the launcher intent resolves to MyShelfActivityNew, and starting it
 * through Shelf.start gives a pager with at least two pages and a set binder. The shelf starts
 * DownloadService at once and NetStateService within the first second of looper time. The first
 * start leaves config.txt and OpenTeach.db with its four tables behind. A second test opens the
 * bookmark screen on its own.
 */
package com.open.openteach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.artifex.mupdfdemo.MupdfMark;
import com.open.openteach.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShelfStartTest {

	/** The launcher opens with its pages, starts its services and installs its database. */
	@Test
	public void launcherOpensWithPagesServicesAndDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ComponentName launcher = launch.getComponent();
		assertEquals(MyShelfActivityNew.class.getName(), launcher.getClassName());

		ActivityController<MyShelfActivityNew> controller = Shelf.start();
		MyShelfActivityNew shelf = controller.get();
		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager_content);
		assertTrue(pager.getAdapter().getCount() >= 2);
		// binder is static on the activity; being non-null shows that the binding set up by
		// Shelf.start reached the shelf.
		assertTrue(MyShelfActivityNew.binder != null);

		// DownloadService must be the first service the app started.
		assertEquals(DownloadService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Runs the main-looper tasks due within one second. NetStateService must have been started
		// by then, and the remaining started services are collected in any order.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Set<String> started = new HashSet<String>();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			started.add(next.getComponent().getClassName());
		}
		assertTrue(started.contains(NetStateService.class.getName()));

		assertTrue(new File(Utils.getBookPath(shelf), "config.txt").exists());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(shelf.getDatabasePath("OpenTeach.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		Set<String> tables = new HashSet<String>();
		while (c.moveToNext()) {
			// Names are compared in lower case, because sqlite_master keeps each name as it was
			// written when the table was created.
			tables.add(c.getString(0).toLowerCase());
		}
		c.close();
		db.close();
		assertTrue(tables.containsAll(java.util.Arrays.asList("userinfo", "bookinfo", "catalog", "chapterinfo")));
	}

	/** The bookmark screen opens and its back button closes it. */
	@Test
	public void bookmarkScreenClosesOnBack() {
		MupdfMark mark = Robolectric.buildActivity(MupdfMark.class).setup().get();
		// markback has to finish the screen even with no book loaded.
		mark.findViewById(R.id.markback).performClick();
		assertTrue(mark.isFinishing());
	}
}
