/*
 * Measures an ImageView so that its drawable keeps its intrinsic aspect ratio inside the space it
 * is offered. The space can first be capped to a fraction of an ancestor view's size. The
 * constructor reads the layout attributes once into final fields. onMeasure then takes the offered
 * size minus padding and walks up the parent chain to apply the ancestor cap. It rescales the
 * drawable along whichever axes the adjust flags select and hands EXACTLY specs, with the padding
 * added back, to ImageView.onMeasure.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// --------------------------------------------------------------------------
// Aspect ratio ImageView
// --------------------------------------------------------------------------
public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the adjust flags attribute; bit 2 is checked separately, so a value of 3 sets
	 * both flags.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * The -1 default read at construction means no ancestor is consulted.
	 */
	private final int relativeToViewId;
	/**
	 * Multiplies the ancestor's width before it caps this view; with both ratios at 1.0 the
	 * ancestor lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// defStyle is passed as the default style attribute; the TypedArray is recycled at the end
		// once every field has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The same integer attribute is masked twice, so a missing attribute (0) leaves both flags
		// false and measurement falls through to plain ImageView behaviour.
		this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		this.relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		a.recycle();
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		
		// MeasureSpec sizes include padding, so the arithmetic below works on content size and
		// each branch adds the padding back when it builds the final spec.
		int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
		
		// Start with what we've been provided
		double width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		
		// Test other view
		if (this.relativeToViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)){
			ViewParent parent = getParent();
			// Climbs until the first ancestor with the matching id, stopping early at a parent
			// that is not a View; only that first match is used.
			while (parent != null) {
				if (parent instanceof View) {
					View view = (View) parent;
					if (view.getId() == this.relativeToViewId) {
						// Found ancestor view that matches resource id
						ViewGroup.LayoutParams lparams = view.getLayoutParams();
						if (lparams != null) {
							double siblingWidth = 0;
							double siblingHeight = 0;
							// Positive layout params are fixed pixel sizes; MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured size is
							// used instead. Example: ancestor 400 px wide, widthRatio 0.5, padding
							// 20 gives a cap of 180, so an offered 300 shrinks to 180.
							if (lparams.width > 0) {
								siblingWidth = lparams.width;
							} else {
								siblingWidth = view.getMeasuredWidth();
							}
							siblingWidth *= this.widthRatio;
							siblingWidth -= widthPadding;
							if (lparams.height > 0) {
								siblingHeight = lparams.height;
							} else {
								siblingHeight = view.getMeasuredHeight();
							}
							siblingHeight *= this.heightRatio;
							siblingHeight -= heightPadding;
							
							// Constrain to target view, if set
							if (siblingWidth > 0f && width > siblingWidth)
								width = siblingWidth;
							// A cap of zero or less, such as from an ancestor not yet measured,
							// leaves the offered size untouched.
							if (siblingHeight > 0f && height > siblingHeight)
								height = siblingHeight;
						}
						
						break;
					}
					parent = parent.getParent();
				} else {
					break;
				}
			}
		}
		
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				double iwidth = drawable.getIntrinsicWidth();
				double iheight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so this guard avoids dividing by
				// zero or a negative size.
				if (iwidth > 0 && iheight > 0){
					// Math.abs keeps the scale positive when padding exceeds the offered size.
					double dx = Math.abs(width / iwidth);
					double dy = Math.abs(height / iheight);
					double ds = Math.min(dx, dy);
					// Uses the smaller scale so the drawable fits both axes. Example: content
					// 300x200 and drawable 100x50 give dx=3, dy=4, ds=3, so the result is 300x150
					// after the +0.5 rounding and int truncation.
					width = (iwidth * ds) + 0.5;	// rounded
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)width + widthPadding, MeasureSpec.EXACTLY);
					height = (iheight * ds) + 0.5;	// rounded
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)height + heightPadding, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				double iwidth = drawable.getIntrinsicWidth();
				if (iwidth > 0) {
					double iheight = drawable.getIntrinsicHeight();
					// Keeps the offered width and derives the height. Example: width 300 and
					// drawable 100x50 give height 50*300/100 = 150, so the height spec is 150 plus
					// padding while the width spec passes through unchanged.
					height = (iheight * width) / iwidth;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height + 0.5) + heightPadding, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				double iheight = drawable.getIntrinsicHeight();
				if (iheight > 0) {
					double iwidth = drawable.getIntrinsicWidth();
					// Mirror of the width case: height is kept and width follows the drawable's
					// ratio.
					width = (iwidth * height) / iheight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width + 0.5) + widthPadding, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Do not adjust - pass through given values
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// With no drawable, the ancestor-capped sizes computed above are not applied and
			// ImageView measures from the original specs.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
