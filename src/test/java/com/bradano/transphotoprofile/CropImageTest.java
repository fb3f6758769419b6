/*
 * Drives CropImage through Robolectric using real PNG files and 1:1 scaled requests. Each check
 * reads back the result code and the data extra. It also covers the cancel path for a file that
 * does not decode.
 */
package com.bradano.transphotoprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.bradano.transphotoprofile.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
	/** Three bands of colour across the picture's longer side: red, green, blue. */
	private static File bands(int width, int height) throws Exception {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			canvas.save();
			if (width > height) {
				// A wide picture is split into vertical thirds: at 300 wide, red covers 0-100,
				// green 100-200 and blue 200-300.
				canvas.clipRect(width * i / 3, 0, width * (i + 1) / 3, height);
			} else {
				canvas.clipRect(0, height * i / 3, width, height * (i + 1) / 3);
			}
			canvas.drawColor(colors[i]);
			canvas.restore();
		}
		// Naming the file by its size keeps the wide and the tall picture from overwriting each
		// other.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static Activity crop(File file, int output, boolean scaleUp) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
				.putExtra("image-path", file.getPath()).putExtra("scale", true)
				.putExtra("scaleUpIfNeeded", scaleUp).putExtra("aspectX", 1).putExtra("aspectY", 1)
				.putExtra("outputX", output).putExtra("outputY", output).putExtra("return-data", true);
		// CropImage sets its result inside onCreate, so the result is ready once create returns.
		return Robolectric.buildActivity(CropImage.class, intent).create().get();
	}

	private static Bitmap data(Activity activity) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getParcelableExtra("data");
	}

	@Test
	public void cropsTheCentredSquareOfEitherSide() throws Exception {
		// Both 300x100 and 100x300 centre their 100-pixel square on the middle band, so the 50x50
		// output should be all green. Points two pixels in from opposite corners would catch red
		// or blue from a misplaced crop.
		for (File file : new File[] { bands(300, 100), bands(100, 300) }) {
			Bitmap cropped = data(crop(file, 50, false));
			assertEquals(50, cropped.getWidth());
			assertEquals(50, cropped.getHeight());
			assertEquals(Color.GREEN, cropped.getPixel(2, 2));
			assertEquals(Color.GREEN, cropped.getPixel(47, 47));
			// The returned bitmap must be the new one, not the recycled source.
			assertFalse(cropped.isRecycled());
		}
	}

	@Test
	public void scalesUpOnlyWhenAsked() throws Exception {
		File file = bands(300, 100);
		// The crop is 100 wide, so a request for 500 is honoured only with scaleUpIfNeeded.
		assertEquals(500, data(crop(file, 500, true)).getWidth());
		assertEquals(100, data(crop(file, 500, false)).getWidth());
	}

	@Test
	public void cancelsOnAnUndecodableFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not an image".getBytes());
		}
		// decodeFile yields null for these bytes, so CropImage reports RESULT_CANCELED and still
		// finishes.
		Activity activity = crop(file, 500, true);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
