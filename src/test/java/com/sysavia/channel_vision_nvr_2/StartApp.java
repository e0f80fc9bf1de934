/*
 * Launches the app once inside a StandIns try block, which closes it even if a step throws, by
 * building the launcher activity from a MAIN/LAUNCHER intent. It then draws the activity's decor
 * view into a bitmap, writes that bitmap as a PNG and prints the visible texts; the one assertion
 * only checks that the PNG is not empty.
 */
package com.sysavia.channel_vision_nvr_2;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.devices.StandIns;

/**
 * The README's start command (not one of the tests): starts IPCamApplication and the launcher
 * activity iProSecuMainMenu in the host, as a phone would, with the stand-in push back-end on this
 * machine, saves a picture of the screen as target/start-screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (StandIns standIns = new StandIns()) {
			Phone.runStartedServices();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class, launch).setup().visible().get();
			View screen = menu.getWindow().getDecorView();
			// The decor view must already be laid out here: Bitmap.createBitmap throws
			// IllegalArgumentException for a width or height of 0.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			// The relative path resolves against the working directory, and FileOutputStream
			// throws FileNotFoundException if the target folder does not exist.
			File file = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as " + file.getAbsolutePath() + "; it shows:");
			printTexts(screen);
			assertTrue(file.length() > 0);
		}
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
	 * children, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
