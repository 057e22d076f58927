/*
 * Checks the launcher against its two parallel resource arrays: the toolbar shows the app name,
 * the list shows every title in order, and tapping row i starts the class named at index i of the
 * screens array. The two arrays must therefore keep the same length and order.
 */
package com.cyvodor.btsidol;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsEachScreenAndOpensTheOneTapped() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		assertEquals(launcher.getString(R.string.app_name), Views.find(launcher.getWindow().getDecorView(), Toolbar.class).getTitle());
		String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
		String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
		ListView list = Views.find(launcher.getWindow().getDecorView(), ListView.class);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
			// Each tap's intent is taken by getNextStartedActivity before the next row is tapped,
			// so each check sees only its own start.
			list.performItemClick(null, i, i);
			Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i], started.getComponent().getClassName());
		}
	}

}
