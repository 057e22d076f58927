/*
 * Base activity whose onCreate first lets the subclass build its view through the no-argument
 * setContentView hook. When isToolbarEnabled is true, onCreate then moves that view below an
 * inflated Toolbar and makes the Toolbar the support action bar. Subclasses answer the abstract
 * queries, and isParentReachable together with getParentClassNamesArray drives both the Up arrow
 * and onOptionsItemSelected, which reopens the first parent class.
 */
package com.cyvodor.btsidol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of every screen: sets the screen's content through the {@link #setContentView()} hook,
 * puts a Toolbar above it and offers Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** tells whether a screen's parent can be launched, so that Up is offered */
	public static class ParentChecker {

		/**
		 * @param activity the screen asking
		 * @param style the navigation style (only "material" is used)
		 * @return true when one of the screen's parent classes is another activity of this app
		 */
		public boolean check(AndromoActivity activity, String style) {
			// A name equal to the asking screen's own class is skipped, so a screen never counts
			// as its own parent, and a name counts only if the package manager resolves it to an
			// activity.
			for (String name : activity.getParentClassNamesArray()) {
				if (!name.equals(activity.getClass().getName()) && activity.getPackageManager()
						.resolveActivity(new Intent().setClassName(activity, name), 0) != null) {
					return true;
				}
			}
			return false;
		}
	}

	/** sets the screen's own content view */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** @return false when the base handles the window colour */
	protected abstract boolean getHandleCustomWindowColor();

	/** @return the class names of the parent screens, for Up */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** @return true when Up to the parent screen is offered */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar block, which expects the hook's view to be the first child
		// of android.R.id.content.
		setContentView();
		if (isToolbarEnabled()) {
			ViewGroup content = findViewById(android.R.id.content);
			View screen = content.getChildAt(0);
			// The screen view is detached first because a view can have only one parent, and
			// adding it to the column while it is still attached would throw.
			content.removeView(screen);
			LinearLayout column = new LinearLayout(this);
			column.setOrientation(LinearLayout.VERTICAL);
			Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, column, false);
			column.addView(toolbar);
			// A height of 0 with weight 1 lets the screen fill whatever height the toolbar leaves.
			column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			content.addView(column);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** sets the title shown in the toolbar */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Creates the options menu after the screen has inflated its own items.
	 *
	 * @param addDefaultItems whether the base's own items are wanted (the base has none)
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** called when ads may be loaded later; there is no ad SDK, so nothing calls it */
	public void onDelayedAdLoad() {
	}

	/** would be called with the toolbar's colours once known; nothing calls it, so the theme's colours stay */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Only the first parent class is used, so a screen that reports isParentReachable true
			// must list at least one. CLEAR_TOP reuses an existing instance of the parent in the
			// task and closes the screens above it, and finish() ends this screen in any case.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
