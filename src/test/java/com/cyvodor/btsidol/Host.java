package com.cyvodor.btsidol;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Test helper that plays the device's part under Robolectric: starts the stand-in server, gives
 * the media player a track for every data source, binds the app's bound services and runs the
 * services the app starts.
 */
final class Host {

	/** how long each track lasts for the media player, in ms */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> bound = new HashMap<>();
	/** the actions of the services run, in order */
	final List<String> ran = new ArrayList<>();

	Host() throws IOException {
		StubServer.ensureStarted();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		bind(AudioService.class);
		bind(AudioCacheService.class);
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
		return type.cast(bound.get(type));
	}

	/** Starts the app and taps the screen with this title in the launcher; returns that screen. */
	Activity open(String title) throws Exception {
		Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = Views.find(launcher.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	/** Delivers the main thread's work and runs the services started, until done or 10 s pass. */
	@SuppressWarnings("unchecked")
	void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!runStartedService()) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
		}
	}

	/** Runs the services started until none is started for a while. */
	void settle() throws Exception {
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
		ShadowLooper.idleMainLooper();
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		if (started == null) return false;
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		ran.add(String.valueOf(started.getAction()));
		if (bound.containsKey(type)) {
			// Robolectric lists bind intents among the started ones; the app binds the cache service
			// with an intent that has no action, and starts it only with actions.
			if (type == AudioService.class || started.getAction() != null) {
				bound.get(type).onStartCommand(started, 0, 1);
			}
		} else {
			Robolectric.buildService(type, started).create().startCommand(0, 1);
		}
		return true;
	}
}
