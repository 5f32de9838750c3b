/*
 * Runs the shelf once for a look rather than for assertions. It writes config.txt so the app's
 * host list names the address and port given, starts the shelf through Shelf.start, then prints
 * the host the app took, every visible text, and a PNG of the whole window. config.txt is written
 * before the start, so the file is in place when the app starts.
 */
package com.open.openteach;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import com.open.openteach.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity under Robolectric, prints the texts the shelf shows and
 * writes a picture of it to target/shelf.png. config.txt points the app at the stand-in servers on
 * 127.0.0.1, at the port -Dshelf.port gives (80 by default). Run with: mvn test -Dtest=RunShelf
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunShelf {

	@Test
	public void run() throws Exception {
		File config = new File(Utils.getBookPath(RuntimeEnvironment.getApplication()), "config.txt");
		Files.write(config.toPath(), ("<hosts><host ip=\"127.0.0.1\" port=\""
				+ System.getProperty("shelf.port", "80") + "\"/></hosts>").getBytes("UTF-8"));
		MyShelfActivityNew shelf = Shelf.start().get();
		// MyApplication.Ip and Port show which host the app settled on after reading config.txt.
		System.out.println("account server: " + MyApplication.Ip + ":" + MyApplication.Port);
		View root = shelf.getWindow().getDecorView();
		printTexts(root);
		// setup has laid out the decor view, so its width and height size the bitmap; the NATIVE
		// graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/shelf.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("shelf picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first and prints each TextView with non-empty text. A view that is
	 * not VISIBLE is skipped with its whole subtree, so children of a GONE parent are not printed
	 * even when they are VISIBLE themselves.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("shelf text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
