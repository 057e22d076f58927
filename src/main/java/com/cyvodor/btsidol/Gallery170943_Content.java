/*
 * Shows one gallery photo full size. onCreate takes the file name at the "index_position" extra
 * from the gallery's photo array, opens that file from assets and sets it on the layout's image
 * view. The overridden hooks tell the shared activity base which layout to inflate, how to name
 * the screen for analytics, and that Up leads back to the gallery screen.
 */
package com.cyvodor.btsidol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image Gallery details screen
 * <p>
 * Shows the image at the "index_position" extra of {@link Gallery170943} enlarged, with Up back to the gallery
 **/
public class Gallery170943_Content extends AndromoActivity {

	/** a {@link ParentChecker} instance responsible for validating parent launch reachability to this activity */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery170943_activity_title);

		String[] photoFiles = getResources().getStringArray(R.array.Gallery170943_photo_files);
		// An intent without the extra shows the first photo, index 0. An index past the array's
		// end throws ArrayIndexOutOfBoundsException before any asset is opened.
		String path = "Gallery170943/gallery_846651_702461_170943/" + photoFiles[getIntent().getIntExtra("index_position", 0)];
		try (InputStream in = getAssets().open(path)) {
			((ImageView) findViewById(R.id.image)).setImageDrawable(Drawable.createFromStream(in, path));
		} catch (IOException e) {
			// A missing or unreadable asset is only logged, and the screen still opens with an
			// empty image view.
			e.printStackTrace();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery170943_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Content";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[] { Gallery170943.class.getName() };
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
