/*
 * Measures AspectRatioImageView under a 300 by 300 exact spec, with drawables of chosen intrinsic
 * size, to check how the scale flags and a parentId ratio shape the result.
 */
package com.cyderel.liwhdi;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Both dimensions get this same exact spec, so any difference between the results comes from
	 * the view's own scaling.
	 */
	private static final int EXACTLY_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

	private static AspectRatioImageView view(String scale, int width, int height) {
		return view(Robolectric.buildAttributeSet().addAttribute(R.attr.scale, scale).build(), width, height);
	}

	private static AspectRatioImageView view(AttributeSet set, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
		// A width of zero leaves the view without a drawable, which tests the fallback.
		if (width > 0) {
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(width);
			drawable.setIntrinsicHeight(height);
			view.setImageDrawable(drawable);
		}
		return view;
	}

	private static String measure(AspectRatioImageView view) {
		view.measure(EXACTLY_300, EXACTLY_300);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void scaleByWidthTakesTheHeightFromTheDrawable() {
		// A 400x200 drawable scaled to width 300 keeps its 2:1 ratio, so the height is 150.
		assertEquals("300x150", measure(view("width", 400, 200)));
		// Without a drawable the view keeps the full 300x300 spec.
		assertEquals("300x300", measure(view("width", 0, 0)));
	}

	@Test
	public void bothFlagsFitTheDrawableInsideTheBounds() {
		// A 200x100 drawable fitted inside 300x300 is bounded by width first, giving 300x150.
		assertEquals("300x150", measure(view("width|height", 200, 100)));
		// A 200x400 drawable fitted to height 300 gets width 150.
		assertEquals("150x300", measure(view("height", 200, 400)));
	}

	@Test
	public void aParentIdWithARatioCapsAtThatFractionOfTheAncestor() {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.playlist);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
			.addAttribute(R.attr.scale, "width|height")
			.addAttribute(R.attr.parentId, "@id/playlist")
			.addAttribute(R.attr.widthRatio, "0.5")
			.addAttribute(R.attr.heightRatio, "0.25")
			.build(), 200, 100);
		parent.addView(view);
		// The caps are 0.5 of 400 = 200 wide and 0.25 of 400 = 100 tall, so the 2:1 drawable fills
		// 200x100 instead of the 300 spec.
		assertEquals("200x100", measure(view));
	}
}
