/*
 * Opens the track info dialog from a row's context menu and reads every text in it once a showing
 * dialog's title starts with the track's title. Bundled tracks and podcast episodes must show the
 * three tags that Host gives every audio file, and the live stream must show the station status
 * from StubServer. Two tests start their own HTTP server or reopen with a changed playlist to
 * reach the failure paths. Three tests rotate the screen and then show the managed dialogs again
 * themselves, since Host.rotate does not.
 */
package com.cyvodor.btsidol;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The track info job of each audio screen: bundled tracks, podcast episodes and the live stream. */
public class TrackInfoTest extends AudioJobs {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return AudioScreenTest.screens();
	}

	public TrackInfoTest(String screen) {
		super(screen);
	}

	/** @return the texts of the track info dialog, once it shows the row's track */
	private List<String> info(int row) throws Exception {
		choose(row, R.string.audio_context_menu_track_info);
		return shownInfo(TITLES[row]);
	}

	private List<String> shownInfo(String title) throws Exception {
		host.runUntil(() -> infoDialog(title) != null);
		return Views.texts(infoDialog(title).getWindow().getDecorView());
	}

	/** @return the track info dialog showing the track, or null */
	private static Dialog infoDialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs that are showing count, because a dismissed dialog from before a
			// rotation stays in the shadow's list.
			TextView titleText = dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
			// startsWith lets the title view hold more text after the title.
			if (titleText != null && titleText.getText().toString().startsWith(title)) return dialog;
		}
		return null;
	}

	@Test
	public void aBundledTrackShowsItsTitleTagsAndDescription() throws Exception {
		List<String> shown = info(0);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(TITLES[0], Host.TAGS[0], Host.TAGS[1], Host.TAGS[2],
				"A short bundled tune.")));
	}

	@Test
	public void aPodcastEpisodeShowsItsTitleTagsAndDescription() throws Exception {
		List<String> shown = info(3);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(TITLES[3], Host.TAGS[0], Host.TAGS[1], Host.TAGS[2],
				"The first episode.")));
	}

	@Test
	public void liveStreamShowsTheStationStatusFromItsServer() throws Exception {
		try (InputStream listener = new URL(StubServer.url("stream")).openStream()) {
			// Reading one byte keeps this connection open as a listener, so the status page
			// reports one current listener and a peak of one.
			listener.read();
			String status = String.join("\n", info(2));
			assertTrue(status, status.contains(TITLES[2] + "\n\nStub Radio - "));
			// The joined dialog text must hold each status line, formatted with the figures the
			// server reports.
			for (String line : new String[] {activity.getString(R.string.metadata_status_online),
					activity.getString(R.string.metadata_current_listeners, 1, 1),
					activity.getString(R.string.metadata_peak_listeners, 1),
					activity.getString(R.string.metadata_max_listeners, 32),
					activity.getString(R.string.metadata_bitrate, 64), "A live stream."}) {
				assertTrue(status, status.contains(line));
			}
		}
	}

	@Test
	public void anUnreadableStatusPageIsNotFetchedAgainEvenAfterARotation() throws Exception {
		// a radio server whose status page holds no status
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>Invalid resource</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
			// Swaps the stream URL for this server's, so row 2 now asks it for the status page.
			reopenWithSavedPlaylist(StubServer.url("stream"), stream);
			assertNoTags(info(2), TITLES[2], "A live stream.");
			// The activity remembers the URL whose page gave no status, and the test reads it by
			// reflection.
			assertEquals(stream, lastBadHtml());

			infoDialog(TITLES[2]).dismiss();
			activity = host.rotate();
			assertNoTags(info(2), TITLES[2], "A live stream.");
			// One request in total means the second info, after the rotation, did not fetch the
			// page again, so the remembered URL survived the state save.
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theDialogAndAPendingFetchSurviveARotation() throws Exception {
		Views.choose(row(3), activity.getString(R.string.audio_context_menu_track_info));
		activity = host.rotate();
		// Host.rotate restores no managed dialogs, so the test shows them again by id, as the
		// system would.
		activity.showDialog(3);
		// The fetch started before the rotation still delivers its tags to the dialog on the new
		// screen.
		assertTrue(shownInfo(TITLES[3]).contains(Host.TAGS[0]));
		activity = host.rotate();
		activity.showDialog(2);
		assertTrue(shownInfo(TITLES[3]).contains(Host.TAGS[0]));
	}

	@Test
	public void aBundledTrackStillBeingReadSurvivesARotationBeforeThePlaylistIsBack() throws Exception {
		Views.choose(row(0), activity.getString(R.string.audio_context_menu_track_info));
		activity = host.rotate();
		activity.showDialog(3);
		assertTrue(shownInfo(TITLES[0]).contains("A short bundled tune."));
	}

	@Test
	public void aBundledTrackThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
		// Replaces track1.wav with a file that does not exist, so no tags can be read for row 0.
		reopenWithSavedPlaylist("track1.wav", "missing.wav");
		assertNoTags(info(0), TITLES[0], "A short bundled tune.");
	}

	/** the dialog shows the title and description alone */
	private static void assertNoTags(List<String> info, String title, String description) {
		assertTrue(info.toString(), info.contains(title) && info.contains(description));
		// Neither a tag nor the "Online" status line may appear, so neither the retriever nor a
		// status fetch added anything.
		assertTrue(info.toString(), !info.contains(Host.TAGS[0]) && !info.contains("Online"));
	}

	private String lastBadHtml() throws ReflectiveOperationException {
		// Reads the private field by reflection, so renaming that field fails this test.
		Field field = activity.getClass().getDeclaredField("lastBadHtml");
		field.setAccessible(true);
		return (String) field.get(activity);
	}
}
