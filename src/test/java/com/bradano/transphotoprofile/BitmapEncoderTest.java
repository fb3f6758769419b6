/*
 * Checks BitmapEncoder's colour maths on a two-pixel bitmap under Robolectric. It also checks that
 * each public method returns a distinct, mutable bitmap of the requested width.
 */
package com.bradano.transphotoprofile;

import static com.bradano.transphotoprofile.MainActivityTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapEncoderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Two pixels: an opaque (200, 100, 0) and a half-transparent grey (100, 100, 100). */
	private static Bitmap pixels() {
		Bitmap bm = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bm.setPixel(0, 0, Color.rgb(200, 100, 0));
		bm.setPixel(1, 0, Color.argb(128, 100, 100, 100));
		return bm;
	}

	@Test
	public void brightnessAndContrastClampAndKeepAlpha() {
		// Brightness 1.5 with contrast 1 scales each channel by 1.5 with no offset: 200 becomes
		// 300 and clamps to 255, and 100 becomes 150.
		Bitmap brighter = BitmapEncoder.changeContrastBrightness(pixels(), 1.5f, 1);
		assertColor(Color.rgb(255, 150, 0), brighter.getPixel(0, 0));
		assertEquals(128, Color.alpha(brighter.getPixel(1, 0)), 2);
		assertColor(Color.rgb(150, 150, 150), brighter.getPixel(1, 0));
		assertColor(Color.BLACK, BitmapEncoder.changeContrastBrightness(pixels(), 0, 1).getPixel(0, 0));
		// A value of 85 gives contrast 1.85² = 3.4225 and offset 128 × (1 − 3.4225) ≈ −310. So red
		// 200 → 374 → 255, green 100 → 32 and blue 0 → 0.
		assertColor(Color.rgb(255, 32, 0), BitmapEncoder.doContrast(pixels(), 85).getPixel(0, 0));
		Bitmap inverted = BitmapEncoder.doInvert(pixels());
		// Inversion subtracts each channel from 255: (200, 100, 0) becomes (55, 155, 255).
		assertColor(Color.rgb(55, 155, 255), inverted.getPixel(0, 0));
		assertEquals(128, Color.alpha(inverted.getPixel(1, 0)), 2);
	}

	@Test
	public void everyMethodReturnsANewMutableBitmap() {
		Bitmap src = pixels();
		// With colour 0 and no texture, getCoverEdit only resizes, so no asset is opened. All
		// results keep the source width of 2.
		Bitmap[] results = { BitmapEncoder.getResizedBitmap(src, 2, 1), BitmapEncoder.getResizedRatioBitmap(src, 2),
				BitmapEncoder.changeContrastBrightness(src, 1, 1), BitmapEncoder.doGreyscale(src),
				BitmapEncoder.doInvert(src), BitmapEncoder.doContrast(src, 85), BitmapEncoder.emboss(src),
				BitmapEncoder.applyBlackFilter(src), BitmapEncoder.applyFleaEffect(src),
				BitmapEncoder.getCoverEdit(context, 2, src, 0, null, true),
				BitmapEncoder.getTransparentMerged(src, src, 120) };
		for (Bitmap result : results) {
			assertNotSame(src, result);
			assertTrue(result.isMutable());
			assertEquals(2, result.getWidth());
		}
	}

}
