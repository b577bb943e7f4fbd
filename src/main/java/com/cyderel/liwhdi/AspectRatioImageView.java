package com.cyderel.liwhdi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size one or both dimensions from its drawable's intrinsic aspect ratio,
 * optionally capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Which dimensions follow the drawable's aspect ratio.
	 */
	private final boolean	scaleByWidth;
	private final boolean	scaleByHeight;
	
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	// The scale attribute is a bit set: the 1 bit scales by width and the 2 bit by height, so the
    	// value 3 sets both.
    	scaleByWidth = ((ta.getInt(R.styleable.AspectRatioImageView_scale, 0) & 1) == 1);
    	scaleByHeight = ((ta.getInt(R.styleable.AspectRatioImageView_scale, 0) & 2) == 2);	// Default is no scaling at all
    	// The ancestor is found by id; NO_ID turns the ancestor cap off.
    	parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    	widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding_horizontal = getPaddingLeft() + getPaddingRight();
		int padding_vertical = getPaddingTop() + getPaddingBottom();

		double dst_width  = widthSize - padding_horizontal;
		double dst_height = heightSize - padding_vertical;

		// With both ratios at exactly 1.0 the ancestor is never looked up, even when parentId is
		// set.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// The ImageView has a parent and a preferred size relative to its parent's size.
			// Let's calculate the ImageView's actual preferred size based on the size of its parent.
			// We have to find the first ancestor view which matches our specified parent ID.

			View parent = (View)getParent();
			// If no ancestor has parentId, the spec sizes stay as the only bounds.
			while (parent != null) {
				if (parent.getId() == parentId) {	
					// We have found the parent of this ImageView.
					// Now let's measure the size of the parent.
					// Prefer the size property in the LayoutParams, else use the measured size.
					
					ViewGroup.LayoutParams pLayoutParams = parent.getLayoutParams();
					if (pLayoutParams != null) {
						double max_pwidth, max_pheight;

						// Only a fixed layout size (> 0) is used here; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size, which
						// is 0 until that ancestor has been measured.
						if (pLayoutParams.width > 0) {
							max_pwidth = pLayoutParams.width * widthRatio - padding_horizontal;
						} else {
							max_pwidth = parent.getMeasuredWidth() * widthRatio - padding_horizontal;
						}

						if (pLayoutParams.height > 0) {
							max_pheight = pLayoutParams.height * heightRatio - padding_vertical;
						} else {
							max_pheight = parent.getMeasuredHeight() * heightRatio - padding_vertical;
						}

						// If possible, limit the dimensions of the image to the parent-based maximums.

						if (max_pheight > 0 && dst_height > max_pheight) { dst_height = max_pheight; }
						// As with the height above, a cap of 0 or less is ignored, so an
						// unmeasured ancestor leaves the spec size in force.
						if (max_pwidth > 0 && dst_width > max_pwidth)    { dst_width = max_pwidth; }
					}
					// The search stops at the first matching id, even when that ancestor has no
					// LayoutParams.
					break;	// We have found the matching ancestor of the ImageView.
				} else {
					// This is not the parent we're looking for.
					// Keep on looking...
					parent = (View)parent.getParent();
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			// With both flags set, both dimensions are forced to EXACTLY, whatever modes the
			// parent passed.
			if (scaleByWidth && scaleByHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				if ((iw > 0) && (ih > 0)) {

					// The amount of width scaling and height scaling
					// that would be necessary to fit inside our maximum bounds.

					double sfw = Math.abs(dst_width / iw);
					double sfh = Math.abs(dst_height / ih);

					// The smaller factor keeps both sides inside the bounds: a 200x100 drawable in
					// a 300x300 area gives sfw 1.5 and sfh 3, so sf 1.5 and 300x150 content.
					double sf = Math.min(sfw, sfh);

					dst_width = iw * sf;
					dst_height = ih * sf;

					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back because dst excluded it.
					widthSize = ((int)(dst_width + 0.5)) + padding_horizontal;
					heightSize = ((int)(dst_height + 0.5)) + padding_vertical;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthSize,MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY)
					);
				} else {
					// If the image doesn't have a valid height and width, resort to the parent class.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByWidth) {
				double iw = d.getIntrinsicWidth();

				if (iw > 0) {
					// Height follows width, and the width spec is passed through unchanged: 300 px
					// wide with a 400x200 drawable gives 150 plus vertical padding.
					heightSize = (int)(dst_width * d.getIntrinsicHeight() / iw + 0.5) + padding_vertical;

					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY)
					);
				} else {
					// If the image doesn't have a valid width, resort to the parent class.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByHeight) {
				double ih = d.getIntrinsicHeight();

				if (ih > 0) {
					// Width follows height in the same way: 150 px high with a 400x200 drawable
					// gives 300 plus horizontal padding.
					widthSize = (int)(dst_height * d.getIntrinsicWidth() / ih + 0.5) + padding_horizontal;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					// If the image doesn't have a valid height, resort to the parent class.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// If we aren't going to be scaling our image, resort to the parent class
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// If there are no images, don't mess with the default sizing logic.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
