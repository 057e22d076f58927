/*
 * Shared setup and helpers for the parameterized audio screen tests. Before each test it creates a
 * Host, takes the AudioService from it and opens the screen named by the parameter, then waits
 * until the list shows all five rows. Subclasses act through row, choose, tap and text, and read
 * results back from the activity and service fields. open replaces activity whenever the screen is
 * opened again.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the base of the job tests of the audio screens, each run on every screen in
 * {@link AudioScreenTest#screens()}, opened from the launcher with the stand-in server up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
abstract class AudioJobs {

	/** the screen's rows: two bundled tracks, the live stream, then the feed's two episodes */
	static final String[] TITLES = {"Morning Theme", "Evening Theme", "Stub Radio", "Episode 1", "Episode 2"};

	final String screen;
	Host host;
	Activity activity;
	AudioService service;

	AudioJobs(String screen) {
		this.screen = screen;
	}

	@Before
	public void openScreen() throws Exception {
		host = new Host();
		service = host.service(AudioService.class);
		activity = open();
	}

	Activity open() throws Exception {
		Context app = host.app;
		// The launcher entry is found by its title, the string resource named
		// <screen>_activity_title, looked up by name at run time.
		Activity opened = host.open(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())));
		// Waits until the adapter exists and holds exactly as many rows as TITLES, so a
		// half-loaded list does not count.
		host.runUntil(() -> rows(opened).getAdapter() != null && rows(opened).getAdapter().getItemCount() == TITLES.length);
		host.settle();
		return opened;
	}

	static RecyclerView rows(Activity activity) {
		return activity.findViewById(R.id.recycler);
	}

	View row(int index) throws Exception {
		// getChildAt indexes only laid-out children, so the wait covers rows that are not laid out
		// yet.
		host.runUntil(() -> rows(activity).getChildAt(index) != null);
		return rows(activity).getChildAt(index);
	}

	/** @return the state a laid-out row shows */
	String status(int index) {
		// Unlike row, this does not wait, so the row must already be laid out.
		return ((TextView) rows(activity).getChildAt(index).findViewById(R.id.row_status)).getText().toString();
	}

	/** long-presses the row and picks its menu entry with that title */
	void choose(int index, int title) throws Exception {
		Views.choose(row(index), activity.getString(title));
		host.settle();
	}

	/** Changes the screen's saved playlist, then opens the screen again, which loads it. */
	void reopenWithSavedPlaylist(String from, String to) throws Exception {
		Path saved = host.app.getFileStreamPath(screen + "_playlist.json").toPath();
		// The JSON on disk escapes slashes as \/; they are unescaped so URLs can be found and
		// replaced as plain text, and the file is written back unescaped.
		String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).replace("\\/", "/");
		assertTrue(json.contains(from));
		Files.write(saved, json.replace(from, to).getBytes(StandardCharsets.UTF_8));
		// Opening again replaces activity, so later helpers act on the new screen.
		activity = open();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void tap(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.settle();
	}

	/** @return the text of the share intent the screen started */
	String shared() {
		// Takes the next started activity off the shadow's queue, so each call checks a different
		// intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
