/*
 * Tests setting a track as ringtone, notification or alarm sound from each audio screen, faking
 * the two grants the job needs: write-settings through the app-ops mode, and storage through a
 * granted permission. With both grants in place, the job copies the track into the public folder
 * of its type and makes it the default. A missing grant leads to a request, and the test plays
 * back the answer. Row 0 is a bundled track and row 2 is the live stream.
 */
package com.cyvodor.btsidol;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound from each audio screen. */
public class RingtoneTest extends AudioJobs {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return AudioScreenTest.screens();
	}

	public RingtoneTest(String screen) {
		super(screen);
	}

	private void allowWriteSettings(boolean allowed) {
		// Write-settings is an app-op, not a runtime permission, so it is set for the app's uid
		// and package, and MODE_ERRORED counts as denied.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void grantStorage() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** the default sound of the type becomes the first bundled track, copied to the type's folder */
	private void assertDefaultIsTheCopiedTrack(int type, String folder) throws Exception {
		// Waits until the type has a default, with runUntil also running the services the job
		// starts.
		host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
		File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "track1.wav");
		// The source is the first track in the screen's asset folder, whose name is built from the
		// screen name minus its first five characters.
		byte[] track = Files.readAllBytes(new File("src/main/assets/" + screen + "/playlist_846651_702461_"
				+ screen.substring(5) + "/track1.wav").toPath());
		assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void eachTypeBecomesTheDefaultWithBothPermissions() throws Exception {
		grantStorage();
		choose(0, R.string.audio_context_menu_ringtone);
		assertDefaultIsTheCopiedTrack(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
		choose(0, R.string.audio_context_menu_notification_sound);
		assertDefaultIsTheCopiedTrack(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		choose(0, R.string.audio_context_menu_alarm_sound);
		assertDefaultIsTheCopiedTrack(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	/** @return the write-settings screen asked for, after the explanation is accepted */
	private Intent askForWriteSettings() throws Exception {
		allowWriteSettings(false);
		grantStorage();
		// Without write-settings, the job first shows an explanation, and its positive button
		// starts the system settings screen.
		choose(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		// The data URI names this app's package, so the settings screen opens on this app.
		assertEquals("package:com.cyvodor.btsidol", asked.getDataString());
		return asked;
	}

	@Test
	public void withoutWriteSettingsComingBackGrantedFinishesTheJob() throws Exception {
		Intent asked = askForWriteSettings();
		allowWriteSettings(true);
		// Grants the permission first and then returns OK, so the activity finishes the job it was
		// holding.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		assertDefaultIsTheCopiedTrack(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
	}

	@Test
	public void withoutWriteSettingsComingBackRefusedDoesNothing() throws Exception {
		Intent asked = askForWriteSettings();
		// A cancelled return leaves the default unset, even after the services settle.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void withoutStorageItIsAskedForAndAGrantFinishesTheJob() throws Exception {
		choose(0, R.string.audio_context_menu_notification_sound);
		// Without storage, choosing the menu entry makes the activity request it, and granting it
		// and then delivering the result finishes the job.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		grantStorage();
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertDefaultIsTheCopiedTrack(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
	}

	@Test
	public void theLiveStreamIsRefused() throws Exception {
		grantStorage();
		// Row 2 is the live stream, which cannot be copied, so a toast names the sound type
		// instead.
		choose(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}
}
