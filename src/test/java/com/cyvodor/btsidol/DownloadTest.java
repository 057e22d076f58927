/*
 * Runs each download job of an audio screen once for every screen that AudioScreenTest lists,
 * acting through the context menu of the podcast rows (row 3 plays episode1.wav and row 4 plays
 * episode2.wav). Each test then waits on the row's status text while the Host runs the services
 * the app starts. The cache service comes from the Host's bound services, so the checks read the
 * same AudioCacheService instance the app binds to. The one test that needs a new process builds a
 * fresh Host and opens the screen again.
 */
package com.cyvodor.btsidol;

import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads of podcast episodes from each audio screen. */
public class DownloadTest extends AudioJobs {

	/**
	 * Row 3 plays this episode, so download() and the cancel and delete tests all act on this URL.
	 */
	private static final String EPISODE = StubServer.url("episode1.wav");

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return AudioScreenTest.screens();
	}

	public DownloadTest(String screen) {
		super(screen);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private File cachedFile(String url) {
		return new File(cache().getCachePath(url));
	}

	/**
	 * Returns only once row 3 shows the downloaded status, so callers can read the cached file
	 * straight away.
	 */
	private void download() throws Exception {
		choose(3, R.string.audio_context_menu_download);
		host.runUntil(() -> activity.getString(R.string.row_downloaded).equals(status(3)));
	}

	@Test
	public void aDownloadIsCachedShownAndKeptForTheNextStart() throws Exception {
		download();
		// The cached copy must be as long as the file the server sends, which shows that the whole
		// body was written.
		assertEquals(new File("stubs/data/episode1.wav").length(), cachedFile(EPISODE).length());
		// Waits until the cache map is on disk, because the next Host can only find the download
		// through that file.
		host.runUntil(() -> host.app.getFileStreamPath(AudioService.CACHE_FILE).isFile());

		// A new Host clears the registered cache map and the broadcast manager as a new process
		// would, so the row's status must come from the saved file.
		host = new Host();
		activity = open();
		host.runUntil(() -> activity.getString(R.string.row_downloaded).equals(status(3)));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedTrackEvenWithTheScreenGone() throws Exception {
		Views.choose(row(4), activity.getString(R.string.audio_context_menu_download_and_play));
		// The screen is torn down and the playlist cleared, so playback can rest only on the
		// service and the cached file.
		host.screen.pause().stop().destroy();
		service.setPlaylist(null);
		host.runUntil(() -> service.isPlaying());
		assertEquals(TITLES[4], service.getCurrentItem().title);
		// Not streaming means the track plays from the cached file that the next line checks.
		assertFalse(service.isStreaming());
		assertTrue(cachedFile(StubServer.url("episode2.wav")).isFile());
	}

	@Test
	public void cancellingARunningDownloadStopsIt() throws Exception {
		Views.choose(row(3), activity.getString(R.string.audio_context_menu_download));
		// Cancel is chosen straight after the download starts, before any services run, so it acts
		// on a download that is still running.
		choose(3, R.string.audio_context_menu_cancel_download);
		host.runUntil(() -> activity.getString(R.string.row_download_cancelled).equals(status(3)));
		assertFalse(cache().isCached(EPISODE));
	}

	@Test
	public void deletingADownloadRemovesTheFile() throws Exception {
		download();
		File file = cachedFile(EPISODE);
		choose(3, R.string.audio_context_menu_delete_download);
		// Both must hold: the file is gone and the row's status text is empty again.
		host.runUntil(() -> !file.exists() && status(3).isEmpty());
	}

	@Test
	public void resetProgressRewindsThePlayingTrack() throws Exception {
		row(3).performClick();
		host.settle();
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag to 2000 ms of the 3000 ms
		// track would, and settle lets the service apply it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.settle();
		assertEquals(2000, service.getPosition());
		choose(3, R.string.audio_context_menu_reset_progress);
		// The position falls back from 2000, and the episode's stored progress is set to 0.
		assertTrue(service.getPosition() < 1000);
		assertEquals(0, cache().getItem(EPISODE).progress);
	}

	@Test
	public void aRefusedDownloadShowsTheErrorAndCachesNothing() throws Exception {
		// Swaps episode1.wav for page.html in the saved playlist, so row 3 now fetches a page
		// instead of audio.
		reopenWithSavedPlaylist("episode1.wav", "page.html");
		choose(3, R.string.audio_context_menu_download);
		host.runUntil(() -> activity.getString(R.string.row_download_failed).equals(status(3)));
		assertFalse(cache().isCached(StubServer.url("page.html")));
	}
}
