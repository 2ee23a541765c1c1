/*
 * Checks how AspectRatioImageView sizes itself in width mode against a reference view named by id.
 * Both tests build a view holding a 400x200 image, capped at half the reference's width, and
 * measure it at 600x800.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	/** A width-based view of a 400x200 image, capped at half the width of the reference view. */
	private static AspectRatioImageView halfOf(Activity activity, String reference) {
		// Robolectric parses these strings into typed values as layout inflation would, including
		// "0.5" and the id reference.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width")
				.addAttribute(R.attr.referenceView, reference)
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void widthBasedViewTakesItsImageRatioWithinItsCappedAncestor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// @android:id/content is the activity's content frame, which becomes an ancestor once the
		// frame is set as the content view.
		AspectRatioImageView view = halfOf(activity, "@android:id/content");
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view);
		activity.setContentView(frame);
		// The reference is measured first, so it has a width of 600 when the view is measured.
		activity.findViewById(android.R.id.content).measure(exactly(600), exactly(800));

		// The ancestor caps the width at 600 * 0.5; the height follows the 2:1 image.
		view.measure(exactly(600), exactly(800));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void referenceIdThatNoAncestorHasLeavesTheSizeAsGiven() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No view in the window has @android:id/list, so no cap applies and only the image ratio
		// does: width 600, height 600 / 2.
		AspectRatioImageView view = halfOf(activity, "@android:id/list");
		activity.setContentView(view);

		// The walk ends at the window's root, whose parent is no view.
		view.measure(exactly(600), exactly(800));
		assertEquals(600, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}
}
