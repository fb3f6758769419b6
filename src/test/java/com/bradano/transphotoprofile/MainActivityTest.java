/*
 * Exercises MainActivity end to end under Robolectric. It taps buttons, chooses rows in the
 * dialogs they open, and checks pixels of the shown bitmap and of saved files. The camera and crop
 * steps are played by hand: the test writes the camera's output file, runs CropImage on the
 * activity's crop intent, and feeds both results back. Background tasks run inline and the main
 * looper is idled after actions, so checks see finished work.
 */
package com.bradano.transphotoprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bradano.transphotoprofile.crop.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** The device's media provider, as far as a file:// EXTRA_OUTPUT needs it: a scan hands the file back. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * A scan call returns a bundle holding the scanned path as a file Uri in EXTRA_STREAM. The
		 * other overrides return empty defaults.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void start() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// A mounted state keeps getSDCardWarning quiet until the warnings test switches it to
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Running AsyncTasks on the calling thread makes their results ready by the next idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup takes the activity through create, start and resume. The controller is kept so
		// tests can later pause, resume or recreate it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** A picture with a left half of one colour and a right half of another. */
	static Bitmap picture(int width, int height, int left, int right) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The whole picture starts as the right colour, then the clip limits the left fill to x
		// below width/2: at 500 wide, columns 0-249 take the left colour.
		bm.eraseColor(right);
		Canvas canvas = new Canvas(bm);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(left);
		return bm;
	}

	private void idle() {
		// Runs queued main-thread work, so clicks and dialog callbacks take effect before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void pick(int row) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		idle();
	}

	private void tile(int position) {
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
		// Clicking through the grid fires its item listener for that position, as a tap would.
		grid.performItemClick(null, position, 0);
		idle();
	}

	/** Moves the open seek-bar dialog's bar and returns its preview. */
	private Bitmap seek(int progress) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.sbSeekbar)).setProgress(progress);
		// Read straight after setProgress, which calls the bar's change listener with fromUser
		// false.
		return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.sbImageView)).getDrawable()).getBitmap();
	}

	private void press() {
		ShadowDialog.getLatestDialog().findViewById(R.id.sbBtn).performClick();
		idle();
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	/** Takes a photo the way a user does: photo button, Open camera, the camera, then CropImage. */
	private void takePhoto(Bitmap photo) throws Exception {
		click(R.id.profilBtn);
		// Once a photo is shown, the first menu has three rows, and row 0 leads on to the source
		// choice, where row 1 is the camera.
		if (ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 3) {
			pick(0);
		}
		pick(1);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is played by writing the JPEG to the activity's EXTRA_OUTPUT file and then
		// reporting success with no data.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// CropImage runs on the activity's own crop intent, and its result code and intent are
		// passed back unchanged.
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		shadowOf(activity).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(),
				shadowOf(cropImage).getResultIntent());
		idle();
	}

	static void assertColor(int expected, int actual) {
		// Each RGB channel may differ by up to 7, which leaves room for filtering and JPEG
		// rounding; alpha is not compared.
		assertTrue(String.format("%08x ~ %08x", expected, actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	@Test
	public void startsToThePrompt() throws Exception {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertNotNull(activity.findViewById(R.id.admainView));
		ImageView iv = activity.findViewById(R.id.imageView);
		assertEquals(R.drawable.select_photo, shadowOf(iv.getDrawable()).getCreatedFromResId());
		// When the screenshot system property holds a path, the settled first screen is also drawn
		// to a PNG there.
		String screenshot = System.getProperty("screenshot");
		if (screenshot != null) {
			idle();
			View screen = activity.getWindow().getDecorView();
			Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(png));
			png.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(screenshot));
		}
	}

	@Test
	public void photoFromGallery() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture(500, 500, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The content Uri serves a red/blue PNG from memory, and the second photo comes as a file
		// Uri.
		Uri content = Uri.parse("content://photos/1");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content,
				() -> new ByteArrayInputStream(png.toByteArray()));
		File second = new File(activity.getCacheDir(), "second.jpg");
		try (FileOutputStream out = new FileOutputStream(second)) {
			picture(300, 700, Color.GREEN, Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		for (Uri uri : new Uri[] { content, Uri.fromFile(second) }) {
			click(R.id.profilBtn);
			// Before any photo the menu goes straight to the sources. Once the first photo is
			// shown, row 0 must be taken first to reach them.
			if (uri != content) pick(0);
			pick(0);
			IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
			shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
			// Loading may finish off the main thread, so this polls up to 100 times until the
			// 500-wide result shows. Each round is a 20 ms sleep plus 100 ms of looper time.
			for (int i = 0; i < 100 && shown().getWidth() != 500; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			// Pausing and resuming must keep the photo shown.
			controller.pause().resume();
			assertEquals(500, shown().getWidth());
			assertColor(uri == content ? Color.RED : Color.GREEN, shown().getPixel(100, 250));
			assertColor(uri == content ? Color.BLUE : Color.YELLOW, shown().getPixel(400, 250));
		}
	}

	@Test
	public void photoFromCamera() throws Exception {
		takePhoto(picture(800, 600, Color.RED, Color.BLUE));
		assertEquals(500, shown().getWidth());
		// The colour border lies at each photo's middle, so a centred crop puts it at x = 250, and
		// 240 and 260 sit just either side.
		assertColor(Color.RED, shown().getPixel(240, 250));
		assertColor(Color.BLUE, shown().getPixel(260, 250));
		takePhoto(picture(400, 900, Color.GREEN, Color.YELLOW));
		assertColor(Color.GREEN, shown().getPixel(240, 250));
		assertColor(Color.YELLOW, shown().getPixel(260, 250));
	}

	@Test
	public void brightness() throws Exception {
		takePhoto(picture(500, 500, Color.rgb(100, 100, 100), Color.rgb(200, 40, 40)));
		// The grey half is 100, so its expected value equals the level. The second pass expects
		// 50, not 75, so each level applies to the unadjusted photo rather than compounding.
		for (int level : new int[] { 150, 50 }) {
			click(R.id.profilBtn);
			pick(1);
			Bitmap preview = seek(level);
			// The preview is half size, 250 wide for the 500-wide photo, so (60, 125) falls in the
			// grey half.
			assertEquals(250, preview.getWidth());
			assertColor(Color.rgb(level, level, level), preview.getPixel(60, 125));
			press();
			assertColor(Color.rgb(level, level, level), shown().getPixel(100, 250));
		}
	}

	@Test
	public void effects() throws Exception {
		takePhoto(picture(500, 500, Color.rgb(200, 60, 40), Color.rgb(40, 60, 200)));
		// Expected left-half colours on (200, 60, 40) for tiles 0-5, in order: unchanged; 88, the
		// saturation-0 grey (0.213×200 + 0.715×60 + 0.072×40 ≈ 88); (255, 0, 0); the inverse (55,
		// 195, 215); 167; and mid-grey 128.
		int[] expected = { Color.rgb(200, 60, 40), Color.rgb(88, 88, 88), Color.rgb(255, 0, 0),
				Color.rgb(55, 195, 215), Color.rgb(167, 167, 167), Color.rgb(128, 128, 128) };
		for (int effect = 0; effect < 8; effect++) {
			click(R.id.profilBtn);
			pick(2);
			tile(effect);
			Bitmap b = shown();
			if (effect < expected.length) {
				assertColor(expected[effect], b.getPixel(100, 250));
			} else {
				int changed = 0;
				for (int x = 0; x < 200; x++) {
					int p = b.getPixel(x, 250);
					// Tiles 6 and 7 are checked by counting over 200 red pixels: tile 6 counts
					// pure black and tile 7 red shifts above 10. A random quarter would be about
					// 50, and 20-100 is accepted.
					changed += effect == 6 ? (p == Color.BLACK ? 1 : 0) : (Math.abs(Color.red(p) - 200) > 10 ? 1 : 0);
				}
				assertTrue(changed > 20 && changed < 100);
			}
		}
	}

	/** Blends the cover colour over the photo colour at alpha opacity. */
	static int blend(int photo, int cover, int opacity) {
		// At opacity 120 the cover weighs 120/255 ≈ 0.47, so red over GREY gives 255 × 0.47 + 128
		// × 0.53 ≈ 188.
		float a = opacity / 255f;
		return Color.rgb(Math.round(Color.red(cover) * a + Color.red(photo) * (1 - a)),
				Math.round(Color.green(cover) * a + Color.green(photo) * (1 - a)),
				Math.round(Color.blue(cover) * a + Color.blue(photo) * (1 - a)));
	}

	static final int GREY = Color.rgb(128, 128, 128);

	@Test
	public void builtInCovers() throws Exception {
		click(R.id.coverBtn);
		// Without a photo, the cover button only shows the no_photo toast.
		assertEquals(activity.getString(R.string.no_photo), ShadowToast.getTextOfLatestToast());
		takePhoto(picture(500, 500, GREY, GREY));
		click(R.id.coverBtn);
		pick(0);
		pick(2);
		tile(0);
		// Rows 0 then 2 and tile 0 tint the centre at the default opacity of 120, while the
		// cover's empty corner stays plain grey.
		assertColor(blend(GREY, Color.rgb(67, 160, 71), 120), shown().getPixel(250, 250));
		assertColor(GREY, shown().getPixel(5, 5));
		click(R.id.coverBtn);
		pick(0);
		pick(1);
		tile(1);
		assertColor(blend(GREY, Color.rgb(30, 136, 229), 120), shown().getPixel(250, 250));
		click(R.id.coverBtn);
		pick(0);
		pick(2);
		tile(0);
		assertColor(blend(GREY, Color.rgb(84, 110, 122), 120), shown().getPixel(250, 250));
	}

	@Test
	public void customCover() throws Exception {
		takePhoto(picture(500, 500, GREY, GREY));
		File cover = new File(activity.getCacheDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			picture(100, 50, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(R.id.coverBtn);
		pick(3);
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
		assertColor(blend(GREY, Color.RED, 120), shown().getPixel(100, 250));
		assertColor(blend(GREY, Color.BLUE, 120), shown().getPixel(400, 250));
	}

	/** A photo with the tech cover: a circle of (84, 110, 122) on a transparent ground. */
	private void photoWithCover() throws Exception {
		takePhoto(picture(500, 500, GREY, GREY));
		click(R.id.coverBtn);
		pick(2);
		tile(0);
	}

	@Test
	public void coverOpacity() throws Exception {
		photoWithCover();
		int cover = Color.rgb(84, 110, 122);
		click(R.id.coverBtn);
		pick(1);
		// The opacity bar opens at 120. In the 250-wide preview, 0 leaves the centre grey and 255
		// shows the pure cover colour.
		assertEquals(120, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbSeekbar)).getProgress());
		assertColor(GREY, seek(0).getPixel(125, 125));
		assertColor(cover, seek(255).getPixel(125, 125));
		press();
		assertColor(cover, shown().getPixel(250, 250));
		// The transparent corner stays grey even at 255.
		assertColor(GREY, shown().getPixel(5, 5));
	}

	@Test
	public void coverColour() throws Exception {
		photoWithCover();
		click(R.id.coverBtn);
		pick(2);
		// The swatch is the picker's child 0, so child 1 is the red bar. Setting it to 255 and
		// pressing OK fills the cover's transparent ground with red.
		ViewGroup picker = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((SeekBar) picker.getChildAt(1)).setProgress(255);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertColor(blend(GREY, Color.RED, 120), shown().getPixel(5, 5));
		click(R.id.coverBtn);
		pick(2);
		// Row 1 of the colour menu clears the colour, leaving the corner grey again.
		pick(1);
		assertColor(GREY, shown().getPixel(5, 5));
	}

	@Test
	public void coverTexture() throws Exception {
		photoWithCover();
		click(R.id.coverBtn);
		pick(3);
		tile(1);
		// Texture tile 1 lays white over the cover's edge, and tile 0 removes the texture.
		assertColor(blend(GREY, Color.WHITE, 120), shown().getPixel(5, 250));
		click(R.id.coverBtn);
		pick(3);
		tile(0);
		assertColor(GREY, shown().getPixel(5, 250));
	}

	private File[] saved() {
		// Saved and shared pictures land in this folder of external storage.
		return new File(Environment.getExternalStorageDirectory(), "exampleapp profil").listFiles();
	}

	@Test
	public void save() throws Exception {
		takePhoto(picture(600, 500, Color.RED, Color.BLUE));
		for (int n = 1; n <= 2; n++) {
			click(R.id.phoneBtn);
			AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.creation_success), shadowOf(success).getMessage());
			success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Each save passes through the success dialog and leaves the interstitial loaded and
			// one more file in the folder.
			assertTrue(activity.mInterstitialAd.isLoaded());
			assertEquals(n, saved().length);
		}
		for (File file : saved()) {
			assertTrue(file.getName(), file.getName().matches("exampleapp_\\d+\\.jpg"));
			Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
			// The 600x500 photo is saved 500 wide, matching the shown pixels on both halves.
			assertEquals(500, jpeg.getWidth());
			assertColor(shown().getPixel(100, 250), jpeg.getPixel(100, 250));
			assertColor(shown().getPixel(400, 250), jpeg.getPixel(400, 250));
		}
		// The first broadcast asks the media scanner to scan the saved file.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
	}

	@Test
	public void share() throws Exception {
		takePhoto(picture(600, 500, Color.RED, Color.BLUE));
		click(R.id.shareBtn);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing writes a number-named JPEG into the same folder and sends it as EXTRA_STREAM
		// through a chooser.
		assertEquals(saved()[0], new File(stream.getPath()));
		assertTrue(saved()[0].getName().matches("\\d+\\.jpg"));
		assertColor(Color.RED, BitmapFactory.decodeFile(stream.getPath()).getPixel(100, 250));
	}

	@Test
	public void warnings() throws Exception {
		for (int button : new int[] { R.id.phoneBtn, R.id.shareBtn }) {
			click(button);
			assertEquals(activity.getString(R.string.no_photo), ShadowToast.getTextOfLatestToast());
		}
		takePhoto(picture(500, 500, Color.RED, Color.BLUE));
		// A plain file where the folder belongs makes saving fail with creation_failed.
		new File(Environment.getExternalStorageDirectory(), "exampleapp profil").createNewFile();
		click(R.id.phoneBtn);
		assertEquals(activity.getString(R.string.creation_failed), ShadowToast.getTextOfLatestToast());
		// With storage removed, saving, sharing and the camera row each show the SD-card warning,
		// and no activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clearNextStartedActivities();
		for (int button : new int[] { R.id.phoneBtn, R.id.shareBtn, R.id.profilBtn }) {
			click(button);
			if (button == R.id.profilBtn) {
				pick(0);
				pick(1);
			}
			assertEquals(activity.getString(R.string.sdcard_warning), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void keepsState() throws Exception {
		photoWithCover();
		click(R.id.profilBtn);
		pick(2);
		tile(3);
		click(R.id.profilBtn);
		pick(1);
		seek(150);
		press();
		click(R.id.coverBtn);
		pick(1);
		seek(200);
		press();
		click(R.id.coverBtn);
		pick(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(R.id.coverBtn);
		pick(3);
		tile(2);
		Bitmap before = shown();
		activity = controller.recreate().get();
		assertTrue(before.sameAs(shown()));
	}
}
