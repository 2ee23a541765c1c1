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

	@Test
	public void widthBasedViewTakesItsImageRatioWithinItsCappedAncestor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width")
				.addAttribute(R.attr.referenceView, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		BitmapDrawable image = new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		view.setImageDrawable(image);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view);
		activity.setContentView(frame);
		activity.findViewById(android.R.id.content).measure(exactly(600), exactly(800));

		// The ancestor caps the width at 600 * 0.5; the height follows the 2:1 image.
		view.measure(exactly(600), exactly(800));
		int w = image.getIntrinsicWidth();
		int h = image.getIntrinsicHeight();
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(Math.round(300f * h / w), view.getMeasuredHeight());
	}
}
