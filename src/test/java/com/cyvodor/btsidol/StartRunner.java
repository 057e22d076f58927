/*
 * Renders one screen to look at rather than to test: with no screen property only the launcher is
 * built, and otherwise a Host opens the titled screen and lets its services settle. It prints
 * every text that Views.texts finds, then lays the decor view out at a fixed 480 by 800 pixels,
 * draws it into an ARGB bitmap and saves it as a PNG.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric: the launcher, or with -Dscreen=TITLE the screen
 * that the launcher opens for that title. Prints the visible texts and writes target/screen.png.
 * The host's part (stand-in server, media, services) is played by {@link Host}. Not part of the
 * test run; the README shows the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "");
		Activity activity;
		if (screen.isEmpty()) {
			activity = Robolectric.buildActivity(Activity000.class).setup().get();
		} else {
			Host host = new Host();
			activity = host.open(screen);
			// Settling lets the started services and posted work finish, so the picture shows the
			// loaded content.
			host.settle();
		}
		View root = activity.getWindow().getDecorView().getRootView();
		for (String text : Views.texts(root)) System.out.println("text: " + text);
		// Exact sizes give the same 480 by 800 picture on every run, whatever the default display
		// is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

}
