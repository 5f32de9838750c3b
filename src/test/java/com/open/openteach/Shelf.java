/*
 * Shared start-up for the shelf tests. start creates DownloadService and registers its binder for
 * the shelf's bindService, then takes MyShelfActivityNew through setup and runs what setup posted.
 * page reads the activity's private page list by reflection and needs a started activity. waitFor
 * pumps the main looper until work from other threads has shown its result.
 */
package com.open.openteach;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the shelf as the system does: Robolectric does not run a bound service by itself, so the
 * DownloadService that the shelf binds is created here and its binder handed to the shelf.
 */
public class Shelf {
	public static DownloadService service;

	public static ActivityController<MyShelfActivityNew> start() {
		service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
		ActivityController<MyShelfActivityNew> controller = Robolectric.buildActivity(MyShelfActivityNew.class).setup();
		// Runs the tasks the activity posted to the main looper during setup.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The shelf's page at index, as its pager shows it. */
	@SuppressWarnings("unchecked")
	public static PageViewContent page(MyShelfActivityNew shelf, int index) throws Exception {
		Field f = MyShelfActivityNew.class.getDeclaredField("mPageViewContents");
		f.setAccessible(true);
		// Index 0 is the recently read page and index 1 the books page, as ShelfPagesTest uses
		// them.
		return ((List<PageViewContent>) f.get(shelf)).get(index);
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post to it. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds of wall time, and sleeps 20 ms between tries so that the other
		// threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
