/*
 * Robolectric tests that are not tied to a screen. They cover Playlist's advance and previous
 * under each repeat and shuffle mode, and the outcomes of the Audio424969 manager service's LOAD,
 * SAVE, EXPAND and CANCEL as read from its status. They also cover ShoutcastInfo.parse. The
 * manager tests poll the status stored in shared preferences.
 */
package com.cyvodor.btsidol;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the audio jobs rest on: the play order, the playlist manager's statuses, the 7.html page. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Audio424969's four tracks */
	private Playlist playlist() {
		return new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio424969_track_files,
				R.array.Audio424969_track_titles, R.array.Audio424969_track_descriptions, R.array.Audio424969_track_types)
				.build();
	}

	@Test
	public void advanceFollowsTheRepeatAndShuffleModes() {
		Playlist playlist = playlist();
		// On a new playlist, a manual advance succeeds and gives index 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		// With repeat off, a track ending on the last index returns false and the index stays at
		// 3.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track: advance returns true and the index stays at 3.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: forward from 3 to 0, and previous from 0 back to 3.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());

		// SHUFFLE given to a list after it was made (as a loaded or expanded one is): every track once,
		// shuffled; a new list is tried while a shuffle happens to give the list's order
		List<Integer> listOrder = Arrays.asList(0, 1, 2, 3);
		List<Integer> played = listOrder;
		Playlist shuffled = null;
		// A shuffle can give 0,1,2,3 by chance, so up to 50 new lists are tried; four steps giving
		// a set of four indices proves each track came once.
		for (int tries = 0; played.equals(listOrder) && tries < 50; tries++) {
			shuffled = playlist();
			shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			played = walk(shuffled);
			assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
		}
		// This fails only if every try came out in list order.
		assertNotEquals(listOrder, played);
		// back to SEQUENTIAL: the list's order again
		shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		shuffled.setCurrentIndex(3);
		// From index 3, ALL_TRACKS wraps to 0, so the walk gives 0,1,2,3.
		assertEquals(listOrder, walk(shuffled));
	}

	/** @return the indices of as many next tracks as the list holds, going round with ALL_TRACKS */
	private static List<Integer> walk(Playlist playlist) {
		// walk sets ALL_TRACKS, so advancing past the last track wraps instead of stopping.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			played.add(playlist.getCurrentIndex());
		}
		return played;
	}

	/**
	 * Starts the manager with one action and polls its stored status every 10 ms until it leaves
	 * LOADING, SAVING, EXPANDING and UNKNOWN, failing after 10 seconds.
	 */
	private PlaylistStatus run(String action, long maxAge) throws Exception {
		Intent intent = new Intent("com.example.btsidol.Audio424969.PlaylistManager.action." + action);
		intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424969_playlist.json");
		intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// UNKNOWN is written first so the loop cannot return the previous call's final status
		// before this service starts work.
		app.getSharedPreferences("com.example.btsidol.Audio424969.PlaylistManager", 0).edit().putString("STATUS", "UNKNOWN").commit();
		Robolectric.buildService(Audio424969_PlaylistManager.class, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		PlaylistStatus status;
		while ((status = Audio424969_PlaylistManager.getStatus(app)) == PlaylistStatus.LOADING
				|| status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.UNKNOWN) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return status;
	}

	@Test
	public void theManagerLoadsOnlyAFreshFileAndReportsEachOutcome() throws Exception {
		// With no file yet, LOAD with a maximum age of one day (86400000 ms) reports NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, run("LOAD", 86400000L));
		Audio424969_PlaylistManager.setCurrentPlaylist(playlist());
		assertEquals(PlaylistStatus.SAVED, run("SAVE", 0));
		assertEquals(PlaylistStatus.FRESH, run("LOAD", 86400000L));
		// The file is backdated by 90000000 ms, or 25 hours, past the one-day limit, so LOAD gives
		// STALE.
		assertTrue(app.getFileStreamPath("Audio424969_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L));
		assertEquals(PlaylistStatus.STALE, run("LOAD", 86400000L));
		// With a maximum age of 0, the same old file loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, run("LOAD", 0));
		Audio424969_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist set, both EXPAND and SAVE end in their error statuses.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, run("EXPAND", 0));
		assertEquals(PlaylistStatus.ERROR_SAVING, run("SAVE", 0));
	}

	@Test
	public void aCancelledLoadIsReportedAsCancelled() throws Exception {
		Intent cancel = new Intent("com.example.btsidol.Audio424969.PlaylistManager.action.CANCEL");
		Intent load = new Intent("com.example.btsidol.Audio424969.PlaylistManager.action.LOAD");
		load.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424969_playlist.json");
		Audio424969_PlaylistManager manager = Robolectric.buildService(Audio424969_PlaylistManager.class).create().get();
		// onStartCommand is called directly, CANCEL before LOAD; the wait succeeds only once the
		// status reads CANCELLED_LOADING.
		manager.onStartCommand(cancel, 0, 1);
		manager.onStartCommand(load, 0, 2);
		long end = System.currentTimeMillis() + 10000;
		while (Audio424969_PlaylistManager.getStatus(app) != PlaylistStatus.CANCELLED_LOADING) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void theStatusPageGivesTheStreamsFigures() {
		// The title keeps its inner comma, and Html.fromHtml decodes &amp;.
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,40,500,11,128,Artist - Song, Part 2 &amp; more</body></html>");
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(500, info.maxListeners);
		assertEquals(11, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 2 & more", info.getSongTitle());
		// A page without seven fields parses to null.
		assertNull(ShoutcastInfo.parse("<html><body>Invalid resource</body></html>"));
	}
}
