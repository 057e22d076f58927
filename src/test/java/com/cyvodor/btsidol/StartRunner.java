package com.cyvodor.btsidol;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric: the launcher, or with -Dscreen=TITLE the screen
 * that the launcher opens for that title. Prints the visible texts and writes target/screen.png.
 * Not part of the test run; the README shows the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			ListView list = Views.find(activity.getWindow().getDecorView(), ListView.class);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (screen.equals(list.getAdapter().getItem(i))) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
			android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView().getRootView();
		for (String text : Views.texts(root)) System.out.println("text: " + text);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

}
