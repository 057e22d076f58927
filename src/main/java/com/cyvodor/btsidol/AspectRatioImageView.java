/*
 * Sizes an ImageView so that one side, or both, follows the drawable's aspect ratio, with the free
 * space optionally capped by a fraction of a named ancestor's size. The constructor reads the
 * layout attributes once into final fields. onMeasure first works out the space left inside the
 * padding, then shrinks it by the ancestor cap, and finally chooses a match mode. In each match
 * mode it builds EXACTLY specs, adds the padding back, and hands them to ImageView's own
 * measuring.
 */
package com.cyvodor.btsidol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * When set, the incoming width spec is kept and the height is derived from it; matchHeight
	 * does the reverse, and with both set the drawable is fitted inside both sides.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of the ancestor whose size caps the space; View.NO_ID turns the cap off.
	 */
	private final int constraintViewId;
	/**
	 * Fractions of the ancestor's size; if both stay 1.0, the ancestor search is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch holds bit flags: bit 1 matches width and bit 2 matches height. With both
		// set, the image is fitted inside both.
		this.matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
		this.matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
		this.constraintViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentConstraint, View.NO_ID);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Every value has been copied into fields before the array is released, because it may not
		// be read afterwards.
		typedArray.recycle();
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int extraWidth = getPaddingLeft() + getPaddingRight();
		final int extraHeight = getPaddingTop() + getPaddingBottom();
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;
		if (this.constraintViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			// Walk up the view hierarchy looking for the ancestor that limits the size
			ViewParent parent = getParent();
			// Stops at the first ancestor with the matching id; if the chain ends at a parent that
			// is not a View, no cap is applied.
			while (parent instanceof View)
			{
				final View constraintView = (View) parent;
				if (constraintView.getId() == this.constraintViewId)
				{
					ViewGroup.LayoutParams layoutParams = constraintView.getLayoutParams();
					if (layoutParams != null)
					{
						// A positive fixed layout size wins; otherwise the last measured size is
						// used, which is 0 before the ancestor is first measured, and the > 0
						// tests below then ignore the cap. Example: width 1000, ratio 0.5, padding
						// 20 gives 480.
						double maxWidth = (layoutParams.width > 0) ? layoutParams.width : constraintView.getMeasuredWidth();
						maxWidth = maxWidth * this.widthRatio - extraWidth;
						double maxHeight = (layoutParams.height > 0) ? layoutParams.height : constraintView.getMeasuredHeight();
						maxHeight = maxHeight * this.heightRatio - extraHeight;
						// The cap only ever shrinks the space and never enlarges it.
						if (maxWidth > 0 && availableWidth > maxWidth)
							availableWidth = maxWidth;
						if (maxHeight > 0 && availableHeight > maxHeight)
							availableHeight = maxHeight;
					}
					break;
				}
				else
					parent = constraintView.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		// With no drawable, or a non-positive intrinsic size, ImageView measures as usual.
		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else if (this.matchWidth && this.matchHeight)
		{
			final double intrinsicWidth = drawable.getIntrinsicWidth();
			final double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0)
			{
				// The tighter axis sets the scale. Example: space 480x600 and drawable 200x100
				// give scales 2.4 and 6, so 2.4 is used, and 480x240 plus padding results.
				final double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
				super.onMeasure(MeasureSpec.makeMeasureSpec(extraWidth + (int) (intrinsicWidth * scale + 0.5), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(extraHeight + (int) (intrinsicHeight * scale + 0.5), MeasureSpec.EXACTLY));
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (this.matchWidth)
		{
			final double intrinsicWidth = drawable.getIntrinsicWidth();
			// The width spec goes through unchanged, so an ancestor cap affects only the derived
			// height. Example: width 480 with a 200x100 drawable gives 240 plus vertical padding.
			if (intrinsicWidth > 0)
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(extraHeight + (int) (0.5 + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth), MeasureSpec.EXACTLY));
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (this.matchHeight)
		{
			final double intrinsicHeight = drawable.getIntrinsicHeight();
			// Mirrors the width case: the width is the available height times the drawable's
			// intrinsic width over its intrinsic height, rounded.
			if (intrinsicHeight > 0)
				super.onMeasure(MeasureSpec.makeMeasureSpec(extraWidth + (int) (0.5 + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight), MeasureSpec.EXACTLY),
						heightMeasureSpec);
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
