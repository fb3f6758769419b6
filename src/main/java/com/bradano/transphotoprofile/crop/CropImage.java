/*
 * Does all its work in onCreate. It decodes the file, cuts the largest rectangle of the requested
 * aspect from the middle, and draws it with filtering into a new bitmap of the output size. It
 * then recycles the source, sets the result and finishes.
 */
package com.bradano.transphotoprofile.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

/**
 * Crops the file "image-path" to the largest centred aspectX:aspectY region, scales it to
 * outputX×outputY (up only with "scaleUpIfNeeded") and, with "return-data", returns it in the
 * "data" extra. It has no screen of its own.
 */
public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		Bitmap source = BitmapFactory.decodeFile(extras.getString("image-path"));

		if (source == null) {
			setResult(RESULT_CANCELED);
		} else {
			int aspectX = extras.getInt("aspectX"), aspectY = extras.getInt("aspectY");
			int width = source.getWidth(), height = source.getHeight();
			// Cross-multiplying compares the two ratios without fractions: a 300x100 picture at
			// 1:1 gives 300 > 100, so width drops to 100 and left becomes 100.
			if (width * aspectY > height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
			int left = (source.getWidth() - width) / 2, top = (source.getHeight() - height) / 2;

			int outputX = width, outputY = height;
			// Only outputX is checked against the crop width. Without scaleUpIfNeeded, a 100-wide
			// crop asked for 500 stays 100x100.
			if (extras.getBoolean("scale")
					&& (extras.getBoolean("scaleUpIfNeeded") || extras.getInt("outputX") <= width)) {
				outputX = extras.getInt("outputX");
				outputY = extras.getInt("outputY");
			}

			Bitmap cropped = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
			new Canvas(cropped).drawBitmap(source, new Rect(left, top, left + width, top + height),
					new Rect(0, 0, outputX, outputY), new Paint(Paint.FILTER_BITMAP_FLAG));
			source.recycle();

			Intent result = new Intent();
			if (extras.getBoolean("return-data")) {
				result.putExtra("data", cropped);
			}
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
