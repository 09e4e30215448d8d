/*
 * Robolectric tests that measure an AspectRatioImageView holding a 400x200 bitmap, an image twice
 * as wide as it is tall. The view helper builds the view from an attribute set, adding the target
 * and ratio attributes only when a target id is given. Each test then calls measure with given
 * specs and checks the measured size.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * The adjust value is always set; the three target attributes are set together or not at all.
	 */
	private static AspectRatioImageView view(String adjust, String targetId, String widthRatio, String heightRatio) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust);
		if (targetId != null) {
			builder.addAttribute(R.attr.targetViewId, targetId)
					.addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		v.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		return v;
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void fitsTheImageWithinTheSpace() {
		AspectRatioImageView v = view("width|height", null, null, null);
		v.measure(exactly(300), exactly(300));
		assertEquals(300, v.getMeasuredWidth());
		// A 300x300 space with a 2:1 image gives 300 wide and 300 / 2 = 150 high.
		assertEquals(150, v.getMeasuredHeight());
		// a vertically scrolling container leaves the height unspecified
		v.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}

	@Test
	public void heightFollowsWidthAndWidthFollowsHeight() {
		AspectRatioImageView w = view("width", null, null, null);
		w.measure(exactly(300), exactly(999));
		// Only the width is adjusted to, so the exact 999 height is overridden: 300 / 2 = 150.
		assertEquals(150, w.getMeasuredHeight());
		AspectRatioImageView h = view("height", null, null, null);
		h.measure(exactly(999), exactly(150));
		// Here the height drives: 150 high gives 150 * 2 = 300 wide.
		assertEquals(300, h.getMeasuredWidth());
	}

	@Test
	public void targetAncestorLimitsTheSpace() {
		FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
		// The id must equal the one named in the targetViewId attribute below.
		target.setId(R.id.audio_download_notification);
		target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView v = view("width|height", "@id/audio_download_notification", "0.5", "1.0");
		// Adding the view makes the target its ancestor.
		target.addView(v);
		v.measure(exactly(1000), exactly(1000));
		// The specs of 1000 are ignored in favour of a space of 400 * 0.5 = 200 by 400 * 1.0 =
		// 400, where a 2:1 image fits as 200 by 100.
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(100, v.getMeasuredHeight());
	}
}
