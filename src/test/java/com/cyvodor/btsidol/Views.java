/*
 * Walks a view tree depth-first for tests: it finds the first view of a type, gathers the texts a
 * user would see, and drives a context menu through the dialog Robolectric showed last.
 */
package com.cyvodor.btsidol;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views in a tree and reads its visible texts. */
final class Views {

	/**
	 * The view itself is checked before its children, so the result is the first match in
	 * depth-first order, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
		// read either.
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** long-presses the view and picks the context menu entry with that title */
	static void choose(View view, String title) {
		view.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Every entry with that title is clicked, not just the first, and the index is passed
			// as both position and id.
			if (title.equals(menu.getAdapter().getItem(i).toString())) menu.performItemClick(null, i, i);
		}
	}
}
