/*
 * Tests the gallery the way a user reaches it: each test opens the launcher, taps the gallery's
 * row and builds the activity that tap started. It then checks the thumbnails, the detail screen,
 * the wallpaper and share jobs, and the file provider. Image decoding runs inline because of the
 * @Before step, so one idle of the main looper delivers every thumbnail. Each expected colour is
 * read from pixel (0,0) of the decoded bitmap, so an image in the wrong slot fails its check. The
 * next and up helpers follow the intents the Robolectric shadows record instead of a real task
 * stack.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery's jobs, each from the launcher, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/**
	 * Asset folder the gallery reads its images from, and the base of asset() paths and of the
	 * provider URI.
	 */
	private static final String FOLDER = "Gallery170943/gallery_846651_702461_170943/";

	/** the placeholder colours of the three entries */
	private static final int[] COLOURS = { 0xFFE53935, 0xFF43A047, 0xFF1E88E5 };

	@Before
	public void decodeInPlace() {
		// the decoding tasks run at once; their results still arrive through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void gridShowsOneThumbnailPerIndexEntryAndUpReturnsToTheLauncher() {
		Gallery170943 gallery = gallery();
		RecyclerView grid = gallery.findViewById(R.id.recycler);
		// The grid must show one child per name in the index array, which holds only while every
		// row fits on screen, because RecyclerView lays out only visible children.
		assertEquals(gallery.getResources().getStringArray(R.array.Gallery170943_photo_index_files).length, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			assertEquals(COLOURS[i], pixel((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)));
		}
		// Up from the gallery must start the launcher.
		assertEquals(Activity000.class.getName(), up(gallery).getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp")
	public void columnsRoundUpFromAThirdOfTheShorterSide() {
		RecyclerView grid = gallery().findViewById(R.id.recycler);
		// thumbnails start at 360 / 3 = 120, and 640 / 120 = 5.33 columns round up to 6
		assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void aRecycledViewGetsNoStaleImage() {
		// A bare view whose tag names a different image acts as a row that was recycled before its
		// load finished.
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setTag("another image");
		ImageCache cache = ImageCache.getInstance(view.getContext());
		// The first request misses the cache and starts the load, and its result must not reach
		// the view because the view's tag no longer matches.
		assertNull(cache.getDrawable(FOLDER + "photo_1.png", new ImageLoadTask(view, FOLDER + "photo_1.png")));
		ShadowLooper.idleMainLooper();
		assertNull(view.getDrawable());
		// The decoded image still went into the cache, so a later request with no task gets it at
		// once.
		assertNotNull(cache.getDrawable(FOLDER + "photo_1.png", null));
	}

	@Test
	public void tapOpensTheImageEnlargedAndUpReturnsToTheGallery() {
		Gallery170943 gallery = gallery();
		((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(2).performClick();
		// Taps the third thumbnail and builds the detail screen from the intent, checking the
		// image's intrinsic width and its colour.
		Activity detail = next(gallery);
		ImageView image = detail.findViewById(R.id.image);
		assertEquals(320, image.getDrawable().getIntrinsicWidth());
		assertEquals(COLOURS[2], pixel(image));
		assertEquals(Gallery170943.class.getName(), up(detail).getComponent().getClassName());
	}

	@Test
	public void wallpaperAsksForStorageCopiesOffersSetAsAndToastsOnce() throws Exception {
		Gallery170943 gallery = gallery();
		// An empty file already named wallpaper.png makes the copy pick another name.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BTS New");
		assertTrue(dir.mkdirs() && new File(dir, "wallpaper.png").createNewFile());
		// With the rationale flag set, the app shows its explanation dialog first, and pressing
		// the dialog's positive button leads to the permission request.
		shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(gallery, 0, R.string.photo_context_menu_wallpaper);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// The permission is granted before the result is delivered, as the system does, so the
		// activity carries on and starts a chooser around the set-as intent.
		shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The started intent is a chooser, and the real set-as intent is its EXTRA_INTENT.
		Intent setAs = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		// the earlier copy stays; the new one takes the next free name
		assertEquals(0, new File(dir, "wallpaper.png").length());
		assertArrayEquals(asset("photo_1.png"), Files.readAllBytes(new File(dir, "wallpaper1.png").toPath()));
		// Two wallpaper-changed broadcasts must give exactly one toast.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersAContentUriThatReadsBackTheImage() throws Exception {
		Gallery170943 gallery = gallery();
		choose(gallery, 1, R.string.photo_context_menu_share);
		// Share also goes through a chooser, and the stream URI inside it must open through the
		// app's content resolver and give the bytes of photo_2, the second entry.
		Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		try (InputStream in = gallery.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertArrayEquals(asset("photo_2.png"), in.readAllBytes());
		}
	}

	@Test
	public void providerAnswersTypeNameAndSize() throws Exception {
		// Queries the provider directly by its authority and asset path; the display name is the
		// last path segment and the size is the asset's byte count.
		Uri uri = Uri.parse("content://com.example.btsidol.provider.FileAssetProvider/" + FOLDER + "photo_3.png");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("image/png", resolver.getType(uri));
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("photo_3.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(asset("photo_3.png").length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	/** taps the gallery's row in the launcher and starts the screen it opens */
	private static Gallery170943 gallery() {
		// Finds the gallery's row by its title, so the helper does not depend on the order of the
		// launcher's list.
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_titles))
				.indexOf(launcher.getString(R.string.Gallery170943_activity_title));
		Views.find(launcher.getWindow().getDecorView(), ListView.class).performItemClick(null, row, row);
		Gallery170943 gallery = (Gallery170943) next(launcher);
		// Idles so the decode results posted to the main looper reach the thumbnails before the
		// screen is returned.
		ShadowLooper.idleMainLooper();
		return gallery;
	}

	/** starts the activity that the given one started last */
	private static Activity next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		try {
			// Builds the started class with the same intent so its extras reach the new activity;
			// a class that cannot be found fails the test.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** taps the toolbar's Up button and returns the intent it started */
	private static Intent up(Activity activity) {
		Views.find(Views.find(activity.getWindow().getDecorView(), Toolbar.class), ImageButton.class).performClick();
		// Up must also finish the current screen, not just start the parent.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	/** long-presses the thumbnail at the position and picks the context menu entry with that title */
	private static void choose(Gallery170943 gallery, int position, int title) {
		Views.choose(((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position), gallery.getString(title));
	}

	private static int pixel(ImageView view) {
		// Reads the top-left pixel, which requires the view to hold a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static byte[] asset(String name) throws Exception {
		// Reads from the app's assets, the same source the gallery and the provider read.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + name)) {
			return in.readAllBytes();
		}
	}
}
