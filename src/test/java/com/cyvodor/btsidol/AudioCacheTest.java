/*
 * Robolectric tests of the audio cache. They cover the cache map's bookkeeping, the file
 * downloader service on good, missing and refused files and on cancel, and the cache service
 * saving its map and loading it again in a new service. Each test drives the services through
 * ServiceController and waits for the local broadcasts they send. A receiver registered in setUp
 * records those broadcasts in heard without the prefix. Host.runUntil keeps things running until a
 * condition holds.
 */
package com.cyvodor.btsidol;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The prefix of every action and extra name the services use; onReceive strips it, so heard
	 * holds names such as "FileDownloader.broadcast.DOWNLOADED".
	 */
	private static final String P = "com.example.btsidol.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private Host host;

	@Before
	public void setUp() throws Exception {
		// A new Host for each test; runUntil hands all waiting to it.
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED",
				"FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.SAVED"}) {
			filter.addAction(P + action);
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	@Test
	public void mapTellsStatusChangesAndFindsPathsByKeyOrFileName() {
		AudioCacheMap map = new AudioCacheMap(null);
		List<String> told = new ArrayList<>();
		map.statusListener = (key, state) -> told.add(key + " " + state);
		map.setStatus("u1", CacheItem.CacheState.QUEUED);
		// Setting the same state again does not call the listener, as the two-entry list below
		// shows.
		map.setStatus("u1", CacheItem.CacheState.QUEUED);
		map.setStatus("u1", CacheItem.CacheState.DOWNLOADING);
		assertEquals(Arrays.asList("u1 QUEUED", "u1 DOWNLOADING"), told);

		map.setPath("u1", map.generateFilename(StubServer.url("a/ep.wav")));
		// u1 already holds ep.wav, so a second URL ending in ep.wav gets ep-1.wav.
		assertEquals("ep-1.wav", map.generateFilename(StubServer.url("b/ep.wav")));
		String path = map.getDirectory() + File.separator + "ep.wav";
		assertEquals(path, map.getPath("u1"));
		assertEquals(path, map.getPath("ep.wav"));
		// An unknown key gives an empty string, not null, and getItem gives a NONE item rather
		// than null.
		assertEquals("", map.getPath("u2"));
		assertEquals(CacheItem.CacheState.NONE, map.getItem("u2").state);

		AudioCacheMap other = new AudioCacheMap(null);
		other.setCached("u2", true);
		// merge brings in u2's cached flag from other, while u1 still counts as downloaded.
		map.merge(other);
		assertTrue(map.isCached("u2"));
		assertTrue(map.isDownloaded("u1"));
	}

	@Test
	public void downloaderKeepsOnlyAGoodDownload() throws Exception {
		File dir = new File(app.getCacheDir(), "downloads");
		dir.mkdirs();
		assertEquals("DOWNLOADED", download(StubServer.url("episode2.wav"), new File(dir, "good.wav")));
		// The kept file must be exactly as long as the source file.
		assertEquals(new File("stubs/data/episode2.wav").length(), new File(dir, "good.wav").length());
		assertEquals("ERROR", download(StubServer.url("missing.wav"), new File(dir, "missing.wav")));
		// The HTML page ends in ERROR because request lists text/html as a MIME type to refuse.
		assertEquals("ERROR", download(StubServer.url("page.html"), new File(dir, "page.wav")));
		// Failed downloads leave no file behind, so only good.wav remains.
		assertEquals(Arrays.asList("good.wav"), Arrays.asList(dir.list()));
	}

	@Test
	public void downloaderCancelsTheRunningDownload() throws Exception {
		File file = new File(app.getCacheDir(), "stream.wav");
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
				request(StubServer.url("stream"), file)).create().startCommand(0, 1);
		// The test waits for DOWNLOADING so that the cancel reaches a transfer that is already
		// running.
		runUntil(() -> heard.contains("FileDownloader.broadcast.DOWNLOADING"));
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
		cancel.putExtra(P + "extra.FROM_URI", StubServer.url("stream"));
		cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
		// The cancel names the same source URI and reaches the same service instance as a second
		// start command.
		downloader.withIntent(cancel).startCommand(0, 2);
		runUntil(() -> heard.contains("FileDownloader.broadcast.CANCELLED"));
		// Cancelling also removes the partly written file.
		assertFalse(file.exists());
	}

	@Test
	public void serviceCachesADownloadAndTheSavedMapLoadsAgain() throws Exception {
		String url = StubServer.url("episode1.wav");
		Intent request = new Intent(P + "AudioCache.action.DOWNLOAD");
		request.putExtra(P + "extra.FROM_URI", url);
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class, request).create();
		// The map file is set between create and startCommand, before the download request is
		// handled.
		first.get().setCurrentFile("audio_cache.dat");
		first.startCommand(0, 1);
		// The test waits for SAVED rather than DOWNLOADED, so the file holds the finished state
		// before the service is destroyed.
		runUntil(() -> heard.contains("AudioCache.broadcast.SAVED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.get().getItem(url).state);
		first.destroy();

		// a new process: nothing registered, the map comes from the saved file
		AudioCacheService.registerMap("audio_cache.dat", null);
		ServiceController<AudioCacheService> again = Robolectric.buildService(AudioCacheService.class).create();
		again.get().setCurrentFile("audio_cache.dat");
		// The map read from the file appears only after some running, so the test waits for the
		// entry before checking it.
		runUntil(() -> again.get().isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, again.get().getItem(url).state);
		// getCachePath gives the stored file, whose size must match the source file's.
		assertEquals(new File("stubs/data/episode1.wav").length(), new File(again.get().getCachePath(url)).length());
		again.destroy();
	}

	/**
	 * Builds an explicit FileDownloader intent with the source, the target path, a timestamp and
	 * the MIME types the download must refuse.
	 */
	private Intent request(String fromUri, File toPath) {
		Intent request = new Intent(app, FileDownloader.class);
		request.putExtra(P + "extra.FROM_URI", fromUri);
		request.putExtra(P + "extra.TO_PATH", toPath.getPath());
		request.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
		request.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		return request;
	}

	/** @return the broadcast that ended the download */
	private String download(String fromUri, File toPath) throws Exception {
		heard.clear();
		Robolectric.buildService(FileDownloader.class, request(fromUri, toPath)).create().startCommand(0, 1);
		// heard gets DOWNLOADING first and the ending broadcast second, so the test waits for two
		// entries and reads index 1; the clear above drops the entries of any earlier download in
		// the same test.
		runUntil(() -> heard.size() > 1);
		// Strips the class part, leaving DOWNLOADED, ERROR or CANCELLED.
		return heard.get(1).substring("FileDownloader.broadcast.".length());
	}

	private void runUntil(BooleanSupplier done) throws Exception {
		host.runUntil(done);
	}
}
