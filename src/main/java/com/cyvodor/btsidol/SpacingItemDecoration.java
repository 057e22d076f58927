/*
 * Gives every RecyclerView cell the same offset on all four sides, so two neighbouring cells end
 * up one full spacing apart and the outer cells sit half a spacing from the list edge.
 */
package com.cyvodor.btsidol;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts an even space around each cell of a RecyclerView
 **/
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	/** the space on each side of a cell, in pixels */
	private final int space;

	/**
	 * @param context the context whose display density converts the spacing
	 * @param spacingDp the space between two cells, in dp (half of it on each side of a cell)
	 */
	public SpacingItemDecoration(Context context, float spacingDp) {
		// Converts dp to pixels, halves the result and rounds it: 8 dp at density 2.0 gives 8 px
		// on each side.
		space = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(space, space, space, space);
	}
}
