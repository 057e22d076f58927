/*
 * Sets up the environment the audio screens need each time it is constructed, and then drives the
 * test: open builds a screen from the launcher, rotate rebuilds it from saved state, and runUntil
 * and settle alternate between idling the main looper and handing each recorded start intent to a
 * service instance. Every media source reports a 3000 ms track. File descriptors are turned into a
 * Base64 of their first 4 KB, the same key under which each bundled .wav is tagged, so the
 * metadata retriever finds the tags however a file is opened. Services bound in the constructor
 * also take the start intents for their type, while other services are kept in running until they
 * stop themselves.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Test helper that plays the device's part under Robolectric: starts the stand-in server, gives
 * the media player a track for every data source and the metadata retriever the tags of every
 * audio file, binds the app's bound services and runs the services the app starts.
 */
final class Host {

	/** how long each track lasts for the media player, in ms */
	static final int TRACK_MILLIS = 3000;
	/** the tags of every audio file: artist, album, year */
	static final String[] TAGS = {"Stub Band", "Stub Album", "2026"};

	/**
	 * The application that every service, binding and shadow in this class is tied to.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per bound service type, made by bind and read by service() and
	 * runStartedService.
	 */
	private final Map<Class<?>, Service> bound = new HashMap<>();
	/** started services that have not stopped themselves, which take the next intents for them */
	private final Map<Class<?>, Service> running = new HashMap<>();
	/** the actions of the services run, in order */
	final List<String> ran = new ArrayList<>();
	/** the screen {@link #open} opened */
	ActivityController<? extends Activity> screen;
	/**
	 * Start id for services that are not bound, raised before each use, so the first start gets 1.
	 */
	private int startId;

	Host() throws IOException {
		StubServer.ensureStarted();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source, whatever it is, gets a 3000 ms track with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// Sources opened by descriptor become content keys, the same keys tag() gives the bundled
		// files below.
		DataSource.setFileDescriptorTransform(Host::contentOf);
		try (Stream<Path> files = Files.walk(Paths.get("src/main/assets"))) {
			// Tags each bundled .wav under the key contentOf gives a descriptor opened on it at
			// offset 0.
			for (Path file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(".wav"))::iterator) {
				tag(contentOf(file.toString(), 0));
			}
		}
		// Episodes are opened by URL, so they are tagged under the URL string itself.
		tag(StubServer.url("episode1.wav"));
		tag(StubServer.url("episode2.wav"));
		// a new process: no cache map is registered yet, and no receiver of an earlier test's screens
		AudioCacheService.registerMap(AudioService.CACHE_FILE, null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		bind(AudioService.class);
		bind(AudioCacheService.class);
	}

	private static void tag(String source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, TAGS[0]);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, TAGS[1]);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, TAGS[2]);
	}

	/** @return what a descriptor reads from offset on: an audio file within the app's resources */
	private static String contentOf(FileDescriptor fd, long offset) {
		try {
			// Reads the descriptor's private int by reflection and finds its file through the
			// /proc/self/fd link, which exists only where /proc does, as on Linux.
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return contentOf(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString(), offset);
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the first 4 KB of a file from offset on, which tell the audio files apart */
	private static String contentOf(String path, long offset) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// Reads at most 4096 bytes; for example, a 1000-byte file read from offset 200 gives
			// 800 bytes.
			byte[] start = new byte[(int) Math.min(4096, file.length() - offset)];
			file.seek(offset);
			file.readFully(start);
			// Base64 turns the bytes into a string that can serve as a metadata key.
			return Base64.getEncoder().encodeToString(start);
		}
	}

	/** Binds the audio service to any bind intent, and the cache service to plain intents for it. */
	private void bind(Class<? extends Service> type) {
		Service service = Robolectric.buildService(type).create().get();
		bound.put(type, service);
		ComponentName name = new ComponentName(app, type);
		if (type == AudioService.class) {
			Shadows.shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
		} else {
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name,
					service.onBind(null));
		}
	}

	<S extends Service> S service(Class<S> type) {
		// Returns null for any type the constructor did not bind.
		return type.cast(bound.get(type));
	}

	/** Starts the app and taps the screen with this title in the launcher; returns that screen. */
	Activity open(String title) throws Exception {
		Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = Views.find(launcher.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares adapter items with the title, so the launcher's items must be the title
			// strings, and every matching row is clicked.
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		// Builds the started class with the launcher's intent; setup runs the activity through
		// create, start and resume.
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup();
		return screen.get();
	}

	/**
	 * Turns the screen: saves its state as the system does, then makes it again from that state.
	 * Robolectric keeps no managed dialogs across it: the caller shows again those that were up.
	 */
	Activity rotate() {
		Bundle state = new Bundle();
		// Calls the framework's performSaveInstanceState rather than onSaveInstanceState, so the
		// bundle holds everything a real rotation would save.
		ReflectionHelpers.callInstanceMethod(screen.get(), "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
		Intent intent = screen.get().getIntent();
		screen.pause().stop().destroy();
		// The same class and intent are rebuilt, restored from the saved bundle.
		screen = Robolectric.buildActivity(screen.get().getClass(), intent).setup(state);
		return screen.get();
	}

	/** Delivers the main thread's work and runs the services started, until done or 10 s pass. */
	@SuppressWarnings("unchecked")
	void runUntil(BooleanSupplier done) throws Exception {
		// The deadline is fixed 10 s after the call, and the assertion below fails the test once
		// it passes with done still false.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeps only when no start intent was waiting, so a queue of starts runs with no
			// delay.
			if (!runStartedService()) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
		}
	}

	/** Runs the services started until none is started for a while. */
	void settle() throws Exception {
		// Each service run pushes the quiet window back by 500 ms, so settle returns only after
		// half a second with no start, and takes about 500 ms when there is none.
		long quiet = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < quiet) {
			if (runStartedService()) {
				quiet = System.currentTimeMillis() + 500;
			} else {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean runStartedService() throws Exception {
		// Idles first so that starts posted by pending main-thread work are recorded before the
		// queue is read.
		ShadowLooper.idleMainLooper();
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		if (started == null) return false;
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		// An intent with no action is recorded as the string "null".
		ran.add(String.valueOf(started.getAction()));
		if (bound.containsKey(type)) {
			// Robolectric lists bind intents among the started ones; the app binds the cache service
			// with an intent that has no action, and starts it only with actions.
			if (type == AudioService.class || started.getAction() != null) {
				// Bound instances are never rebuilt and always get start id 1.
				bound.get(type).onStartCommand(started, 0, 1);
			}
		} else {
			Service service = running.get(type);
			// A service that stopped itself is replaced by a new instance for the next intent.
			if (service == null || Shadows.shadowOf(service).isStoppedBySelf()) {
				service = Robolectric.buildService(type, started).create().get();
				running.put(type, service);
			}
			service.onStartCommand(started, 0, ++startId);
		}
		return true;
	}
}
