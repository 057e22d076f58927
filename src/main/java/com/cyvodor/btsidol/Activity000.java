/*
 * First screen: shows a ListView of the titles in activity_000_titles and, on a tap, starts the
 * activity whose class name sits at the same position in activity_000_screens. The base class
 * places the list under a toolbar, and with no parent classes and isParentReachable false this
 * screen offers no Up.
 */
package com.cyvodor.btsidol;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens by their titles and opens the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void setContentView() {
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The two arrays are paired by index, so they must keep the same order, and screens needs
		// at least as many entries as titles or a tap past its end throws.
		String[] screens = getResources().getStringArray(R.array.activity_000_screens);
		startActivity(new Intent().setClassName(this, screens[position]));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
