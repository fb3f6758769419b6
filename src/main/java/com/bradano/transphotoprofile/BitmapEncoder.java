package com.bradano.transphotoprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The picture's effects and cover building. Every method returns a new, mutable bitmap and never
 * its argument, since MainActivity recycles both.
 */
public class BitmapEncoder {
	private static final Random random = new Random();

	private static final int[] EMBOSS = { -1, -1, 0, -1, 0, 1, 0, 1, 1 };

	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		return draw(bm, newWidth, newHeight, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	public static Bitmap getResizedRatioBitmap(Bitmap bm, int newWidth) {
		return getResizedBitmap(bm, newWidth,
				Math.round(newWidth * (float) bm.getHeight() / bm.getWidth()));
	}

	/**
	 * Each colour channel is multiplied by brightness, then pushed away from mid-grey by contrast
	 * and clamped to 0-255. Alpha stays.
	 */
	public static Bitmap changeContrastBrightness(Bitmap bmp, float brightness, float contrast) {
		float s = brightness * contrast, t = 128 * (1 - contrast);
		return filter(bmp, new float[] { s, 0, 0, 0, t, 0, s, 0, 0, t, 0, 0, s, 0, t, 0, 0, 0, 1, 0 });
	}

	public static Bitmap doGreyscale(Bitmap src) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		return filter(src, cm.getArray());
	}

	public static Bitmap doInvert(Bitmap src) {
		return filter(src, new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 });
	}

	public static Bitmap doContrast(Bitmap src, int value) {
		return changeContrastBrightness(src, 1, (float) Math.pow((100 + value) / 100.0, 2));
	}

	/**
	 * A 3x3 emboss convolution of the grey level around mid-grey; edges repeat their pixels.
	 */
	public static Bitmap emboss(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = new int[w * h], out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sum = 128;
				for (int k = 0; k < 9; k++) {
					int p = in[Math.min(h - 1, Math.max(0, y + k / 3 - 1)) * w
							+ Math.min(w - 1, Math.max(0, x + k % 3 - 1))];
					sum += EMBOSS[k] * (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
				}
				int g = Math.min(255, Math.max(0, sum));
				out[y * w + x] = Color.argb(Color.alpha(in[y * w + x]), g, g, g);
			}
		}
		return fromPixels(out, w, h);
	}

	public static Bitmap applyBlackFilter(Bitmap source) {
		return noise(source, false);
	}

	public static Bitmap applyFleaEffect(Bitmap source) {
		return noise(source, true);
	}

	/**
	 * One item for each PNG in assets/folder: a thumbnail, and the asset path that getCoverAsset
	 * opens.
	 */
	public static ArrayList<GridItem> getListCover(Context context, String folder) {
		ArrayList<GridItem> list = new ArrayList<>();
		try {
			for (String name : context.getAssets().list(folder)) {
				if (name.toLowerCase().endsWith(".png")) {
					GridItem item = new GridItem();
					item.fileName = folder + "/" + name;
					Bitmap cover = getAsset(context, item.fileName);
					item.gbr = getResizedRatioBitmap(cover, 120);
					cover.recycle();
					list.add(item);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static Bitmap getCoverAsset(Context context, GridItem item) {
		Bitmap cover = getAsset(context, item.fileName);
		Bitmap result = getResizedRatioBitmap(cover, 500);
		cover.recycle();
		return result;
	}

	/**
	 * The cover at width, on color where color is not 0, under the texture stretched over the
	 * whole: texture/<name>.png when full, else texture/thumb/<name>.png.
	 */
	public static Bitmap getCoverEdit(Context context, int width, Bitmap cover, int color,
			String texture, boolean full) {
		Bitmap result = getResizedRatioBitmap(cover, width);
		Canvas canvas = new Canvas(result);
		if (color != 0) {
			canvas.drawColor(color, PorterDuff.Mode.DST_OVER);
		}
		if (texture != null) {
			Bitmap bmTexture = getAsset(context, (full ? "texture/" : "texture/thumb/") + texture + ".png");
			canvas.drawBitmap(bmTexture, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
					new Paint(Paint.FILTER_BITMAP_FLAG));
			bmTexture.recycle();
		}
		return result;
	}

	/**
	 * The photo with the cover, scaled to the photo's size, drawn over it at alpha opacity.
	 */
	public static Bitmap getTransparentMerged(Bitmap photo, Bitmap cover, int opacity) {
		Bitmap result = getResizedBitmap(photo, photo.getWidth(), photo.getHeight());
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(opacity);
		new Canvas(result).drawBitmap(cover, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
		return result;
	}

	private static Bitmap draw(Bitmap source, int width, int height, Paint paint) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, null, new Rect(0, 0, width, height), paint);
		return result;
	}

	private static Bitmap filter(Bitmap source, float[] matrix) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		return draw(source, source.getWidth(), source.getHeight(), paint);
	}

	/**
	 * A random quarter of the pixels turned black, or a random colour; alpha stays.
	 */
	private static Bitmap noise(Bitmap source, boolean color) {
		int w = source.getWidth(), h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			if (random.nextInt(4) == 0) {
				pixels[i] = (pixels[i] & 0xFF000000) | (color ? random.nextInt(0x1000000) : 0);
			}
		}
		return fromPixels(pixels, w, h);
	}

	private static Bitmap fromPixels(int[] pixels, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	private static Bitmap getAsset(Context context, String path) {
		try (InputStream in = context.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
