/*
 * Builds the launcher activity through its full start-up and lays its window out at a fixed 720 by
 * 1280 pixels, so the list has rows to read and the drawing has a size. It then checks each
 * visible row against TITLES and draws the window into a PNG. Last, it taps every row in turn and
 * checks that the row starts the matching SCREENS class.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as its host here would: opens the launcher, prints what it shows and
 * writes target/launcher.png. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioLauncherTest {

	@Test
	public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception {
		ActivityController<AudioLauncher> controller = Robolectric.buildActivity(AudioLauncher.class).setup();
		AudioLauncher launcher = controller.get();
		ListView list = launcher.findViewById(android.R.id.list);
		View decor = launcher.getWindow().getDecorView();
		// 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, where one dp is two pixels.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		// Idling runs any work posted to the main thread during setup and layout before the rows
		// are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + launcher.getTitle());
		// The adapter count covers every screen, while the loop below reads only the rows that
		// were laid out within the window.
		assertEquals(AudioLauncher.SCREENS.length, list.getAdapter().getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = ((TextView) list.getChildAt(i)).getText().toString();
			System.out.println("  row " + i + ": " + row);
			assertEquals(launcher.getString(AudioLauncher.TITLES[i]), row);
		}
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());

		// Each tap passes getChildAt(i), so this relies on every screen's row fitting inside the
		// 1280-pixel window.
		for (int i = 0; i < AudioLauncher.SCREENS.length; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			// getNextStartedActivity removes the intents in the order they were started, so each
			// tap's intent is read before the next tap.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(AudioLauncher.SCREENS[i].getName(), started.getComponent().getClassName());
		}
		assertTrue(png.length() > 0);
	}
}
