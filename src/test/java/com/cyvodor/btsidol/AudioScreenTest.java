/*
 * Runs each job test once for every audio screen listed in screens(), using the helpers and
 * per-test setup of AudioJobs. Tests act on the open activity through taps, menu clicks and seek
 * bar callbacks, calling host.settle() after each so queued work finishes. They then check both
 * the views and the AudioService's state. They also read which service actions were started from
 * host.ran, or the local broadcasts those services send.
 */
package com.cyvodor.btsidol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist, playback, shuffle, repeat and share jobs of each audio screen. */
public class AudioScreenTest extends AudioJobs {

	/** the audio screens in the build */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each name needs a <name>_activity_title string and a <name>_PlaylistManager class,
		// because AudioJobs and the cancel test look them up by name.
		return Arrays.asList(new Object[][] {{"Audio424969"}, {"Audio395912"}, {"Audio424949"}, {"Audio424956"},
				{"Audio424962"}, {"Audio424972"}});
	}

	public AudioScreenTest(String screen) {
		super(screen);
	}

	@Test
	public void listExpandsTheFeedSavesItAndLoadsItAgainWhileFresh() throws Exception {
		for (int i = 0; i < TITLES.length; i++) {
			assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		File saved = host.app.getFileStreamPath(screen + "_playlist.json");
		// Expanding the feed also saved the list to <screen>_playlist.json in the app's files
		// directory.
		assertTrue(saved.isFile());

		host.ran.clear();
		activity = open();
		// A freshly saved file is loaded when the screen opens again, so no EXPAND action runs;
		// host.ran lists the actions started and is printed on failure.
		assertFalse(host.ran.toString(), host.ran.stream().anyMatch(action -> action.endsWith(".action.EXPAND")));

		// Backdating the file by two days makes it too old, so the next opening expands the feed
		// again.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		host.ran.clear();
		activity = open();
		assertTrue(host.ran.toString(), host.ran.stream().anyMatch(action -> action.endsWith(".action.EXPAND")));

		host.ran.clear();
		// The refresh menu item expands again even though the file is fresh, and the list still
		// ends with five rows.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.settle();
		assertTrue(host.ran.toString(), host.ran.stream().anyMatch(action -> action.endsWith(".action.EXPAND")));
		assertEquals(TITLES.length, rows(activity).getAdapter().getItemCount());
	}

	@Test
	public void anExpansionCancelledBeforeItRunsReportsTheCancelAlone() throws Exception {
		// The manager's action and broadcast names carry the screen name, but the key of the
		// status extra does not.
		String prefix = "com.example.btsidol." + screen + ".PlaylistManager.";
		List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.STATUS"));
			}
		}, filter);
		// The manager class is found by name from the screen parameter and created without a start
		// intent, so only the two commands below reach it.
		Service manager = Robolectric.buildService(Class.forName(AudioService.class.getPackage().getName() + "."
				+ screen + "_PlaylistManager").asSubclass(Service.class)).create().get();
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		manager.onStartCommand(new Intent(prefix + "action.EXPAND"), 0, 2);
		host.runUntil(() -> !errors.isEmpty());
		host.settle();
		// Exactly one ERROR broadcast arrives, with status CANCELLED_EXPANDING; the expansion
		// reports no failure of its own.
		assertEquals(Collections.singletonList("CANCELLED_EXPANDING"), errors);
	}

	@Test
	public void controlsPlayPauseStepSeekAndStopFollowingTheService() throws Exception {
		row(0).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(TITLES[0], text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// the notification while playing opens this screen
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// The play and pause buttons swap visibility as the service state changes.
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		// After the pause, Next and then Prev leave the first track playing again.
		tap(R.id.next);
		assertEquals(TITLES[1], text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(TITLES[0], text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it, moving
		// playback to 2000 ms, which shows as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.settle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));

		// the end of a track moves on to the next (repeat off)
		ShadowLooper.idleMainLooper(Host.TRACK_MILLIS, TimeUnit.MILLISECONDS);
		host.settle();
		assertEquals(TITLES[1], text(R.id.track_title));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		// Stop shows the play button again.
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
		row(0).performClick();
		host.settle();
		// The indicator toggles shuffle, confirms it with a toast and saves the mode in the
		// AudioActivity preferences.
		tap(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));

		tap(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		// the same track plays again when it ends
		ShadowLooper.idleMainLooper(Host.TRACK_MILLIS, TimeUnit.MILLISECONDS);
		host.settle();
		assertEquals(TITLES[0], text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// The menu items set the modes directly; shuffle is checked through the saved preference
		// and repeat through the service.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// shuffle off: the list's order again
		assertEquals(Arrays.asList(TITLES), playedFromTheFirstRow());

		// a saved Shuffle On shuffles the list loaded when the screen opens again; it is opened
		// again while a shuffle happens to give the list's order
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		List<String> played = Arrays.asList(TITLES);
		// Up to 8 openings, each loading the saved list, which the saved Shuffle On reorders;
		// every try must still hold all five titles.
		for (int tries = 0; played.equals(Arrays.asList(TITLES)) && tries < 8; tries++) {
			activity = open();
			played = playedFromTheFirstRow();
			assertEquals(new HashSet<>(Arrays.asList(TITLES)), new HashSet<>(played));
		}
		// This fails only if every opening kept the list's order.
		assertNotEquals(Arrays.asList(TITLES), played);
	}

	/** @return the titles from the first row on, tapping Next for each further row */
	private List<String> playedFromTheFirstRow() throws Exception {
		// Plays the first row, then taps Next until five titles are gathered; with shuffle on,
		// they follow the playing order rather than the rows.
		row(0).performClick();
		host.settle();
		List<String> played = new ArrayList<>();
		played.add(text(R.id.track_title));
		while (played.size() < TITLES.length) {
			tap(R.id.next);
			played.add(text(R.id.track_title));
		}
		return played;
	}

	@Test
	public void shareSendsTheTrackAndTheLinkOfRemoteItems() throws Exception {
		// With nothing playing yet, Share sends only the app name inside the listening_to text.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared());

		// Share from a remote row's context menu puts the podcast name and the episode URL inside
		// the formatted text.
		Views.choose(row(3), activity.getString(R.string.audio_context_menu_share));
		assertEquals(activity.getString(R.string.listening_to, "Episode 1 (Stub Podcast) " + StubServer.url("episode1.wav")), shared());

		row(3).performClick();
		host.settle();
		shadowOf(activity).clickMenuItem(R.id.share);
		// While that episode plays, the menu Share puts the URL after the formatted text instead.
		assertEquals(activity.getString(R.string.listening_to, "Episode 1") + " " + StubServer.url("episode1.wav"), shared());
	}

	private android.content.SharedPreferences prefs() {
		// The modes are saved in one AudioActivity preferences file that every screen uses.
		return activity.getSharedPreferences("com.example.btsidol.AudioActivity", Context.MODE_PRIVATE);
	}
}
