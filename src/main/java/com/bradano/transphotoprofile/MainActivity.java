/*
 * Lets the user build a profile picture: choose a photo, apply an effect and a brightness level,
 * lay a see-through cover (optionally tinted and textured) over it, then save or share the result
 * as a JPEG. Photo and Cover are the source bitmaps. opacity, brightness, colorCover, efekPhoto
 * and textureCover are the edit settings, and each dialog that changes one ends in updateImage,
 * which rebuilds the composite from scratch through getImageUpdate. Gallery and camera photos both
 * come back through onActivityResult. The settings are written to the Bundle in
 * onSaveInstanceState, read back in onCreate and redrawn in onResume.
 */
package com.bradano.transphotoprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bradano.transphotoprofile.color.AmbilWarnaDialog;
import com.bradano.transphotoprofile.crop.CropImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends Activity {
	/**
	 * The current source photo. It is null until the user picks one, and each button checks it to
	 * decide whether a photo must be chosen first.
	 */
	private Bitmap Photo;
	private ImageView iv;

	/**
	 * Source cover bitmap from the assets or the gallery. Null means no cover, and getImageUpdate
	 * then skips the merge step.
	 */
	private Bitmap Cover;

	private ImageButton profilbtn, coverbtn, sharebtn, savebtn;

	/**
	 * filePhoto is where the camera writes its shot and what CropImage reads. It sits on external
	 * storage when that is mounted, otherwise in the app's files directory.
	 */
	private File filePhoto, fileCam;

	/**
	 * Uri of the gallery pick. The camera path clears it so that cropPhoto does not copy from a
	 * stale source.
	 */
	private Uri uriPhoto;

	/**
	 * Bundle keys for the saved edit state. Each key pairs a put in onSaveInstanceState with a get
	 * in onCreate, so renaming it on one side only silently loses that setting when the activity
	 * is recreated.
	 */
	private static final String id_Photo = "photo";
	private static final String id_uriPhoto = "uriPhoto";

	private static final String id_Cover = "cover";
	private static final String id_brighness = "brightness";
	private static final String id_opacity = "opacity";
	private static final String id_colorCover = "color cover";
	private static final String id_efekPhoto = "efek photo";
	private static final String id_textureCover = "texture_cover";

	/**
	 * Defaults are opacity 120 on a 0–255 slider and brightness 100 on a 0–200 slider, where 100
	 * means a factor of 1.0. colorCover 0 equals Color.TRANSPARENT and is read as "no tint".
	 */
	private int opacity = 120, brightness = 100, colorCover = 0;
	/**
	 * efekPhoto must be one of the strings matched in getBitmapEfek. textureCover null means no
	 * texture; otherwise it holds a texture asset name without its .png extension.
	 */
	private String efekPhoto = "normal", textureCover = null;

	/**
	 * Picasso load target, kept in a field so it stays strongly referenced while loading, because
	 * Picasso holds targets only weakly.
	 */
	private Target targetPhoto;

	/**
	 * Progress dialog shared by the save and share tasks. Each task replaces it in onPreExecute
	 * and dismisses it in onPostExecute.
	 */
	private ProgressDialog pd;

	/**
	 * Request codes that pick one of the four onActivityResult branches: gallery photo, camera
	 * shot, crop result and gallery cover.
	 */
	private static final int REQUEST_SELECT_PICTURE = 1;
	private static final int REQUEST_CAM = 2;
	private static final int REQUEST_CROP = 3;
	private static final int REQUEST_CUSTOM_COVER = 4;

	InterstitialAd mInterstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		AdView adView = (AdView) this.findViewById(R.id.admainView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(HelperUI.interstial_id);
		// Loads the next interstitial as soon as one is closed, so one is ready the next time a
		// save succeeds.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});
		requestNewInterstitial();

		iv = (ImageView) findViewById(R.id.imageView);
		profilbtn = (ImageButton) findViewById(R.id.profilBtn);
		coverbtn = (ImageButton) findViewById(R.id.coverBtn);
		sharebtn = (ImageButton) findViewById(R.id.shareBtn);
		savebtn = (ImageButton) findViewById(R.id.phoneBtn);

		initProfilBtn();
		initCoverBtn();
		initShareBtn();
		initSaveBtn();

		// Picasso delivers the decoded 500×500 center-cropped bitmap here, where it becomes Photo
		// and the composite is redrawn. On failure nothing changes, so the loading placeholder set
		// in onPrepareLoad stays visible.
		targetPhoto = new Target() {
			@Override
			public void onBitmapLoaded(final Bitmap bitmap,
					Picasso.LoadedFrom from) {
				Photo = bitmap;
				updateImage();
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {

			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				iv.setImageDrawable(placeHolderDrawable);
			}
		};

		// init folder
		String state = Environment.getExternalStorageState();
		// fileCam is assigned only when storage is mounted. The photo temp file falls back to
		// internal storage otherwise.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// sd card available
			filePhoto = new File(Environment.getExternalStorageDirectory(),
					"tmp_exampleapp_photo.jpg");
			fileCam = new File(Environment.getExternalStorageDirectory(),
					"tmp_exampleapp_cam.jpg");
		} else {
			// only internal memory
			filePhoto = new File(getFilesDir(), "tmp_exampleapp_photo.jpg");

		}

		// Restores the edit state saved in onSaveInstanceState, with the bitmaps travelling inside
		// the Bundle as parcelables. The views already exist at this point, and onResume then
		// redraws from the restored Photo.
		if (savedInstanceState != null) {
			Photo = savedInstanceState.getParcelable(id_Photo);
			uriPhoto = savedInstanceState.getParcelable(id_uriPhoto);

			Cover = savedInstanceState.getParcelable(id_Cover);
			brightness = savedInstanceState.getInt(id_brighness);
			opacity = savedInstanceState.getInt(id_opacity);
			colorCover = savedInstanceState.getInt(id_colorCover);

			efekPhoto = savedInstanceState.getString(id_efekPhoto);

			textureCover = savedInstanceState.getString(id_textureCover);
		}
	}

	/**
	 * Builds a fresh AdRequest each time. It is called once at startup and again after every
	 * close.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(id_Photo, Photo);
		outState.putParcelable(id_uriPhoto, uriPhoto);

		outState.putParcelable(id_Cover, Cover);
		outState.putInt(id_brighness, brightness);
		outState.putInt(id_opacity, opacity);
		outState.putInt(id_colorCover, colorCover);

		outState.putString(id_efekPhoto, efekPhoto);

		outState.putString(id_textureCover, textureCover);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a photo the view shows the select-photo prompt. Otherwise the full composite is
		// rebuilt, which also covers redrawing after a restore.
		if (Photo == null) {
			iv.setImageResource(R.drawable.select_photo);
		} else {
			updateImage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the previous Photo and Cover stay as they
		// were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SELECT_PICTURE:
				// Gallery photo is loaded asynchronously into targetPhoto at 500×500 center-crop.
				// Photo is set in onBitmapLoaded, not here, and this path never goes through
				// CropImage.
				uriPhoto = data.getData();
				Picasso.with(this).load(uriPhoto)
						.placeholder(R.drawable.loading).resize(500, 500)
						.centerCrop().into(targetPhoto);
				break;

			case REQUEST_CAM:
				// The camera has already written to filePhoto through EXTRA_OUTPUT. uriPhoto is
				// cleared so that cropPhoto crops that file directly instead of copying over it.
				uriPhoto = null;
				cropPhoto();
				break;

			case REQUEST_CROP:
				// The crop activity returns the cropped bitmap in the "data" extra because
				// cropPhoto asked for return-data. Without extras, Photo is left unchanged.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Photo = extras.getParcelable("data");
					updateImage();
				}

				break;

			case REQUEST_CUSTOM_COVER:
				// The full custom cover is decoded, scaled by getResizedRatioBitmap with 500, and
				// the full-size decode is recycled once the scaled copy exists. An unreadable Uri
				// only prints the error and leaves Cover unchanged.
				Uri selectedImage = data.getData();
				try {
					InputStream input = getContentResolver().openInputStream(
							selectedImage);
					Bitmap b = BitmapFactory.decodeStream(input);

					Cover = BitmapEncoder.getResizedRatioBitmap(b, 500);

					if (!b.isRecycled() && b != null) {
						b.recycle();
					}

					input.close();

					updateImage();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Without a photo the button goes straight to picPhoto. Otherwise it shows a menu whose row
	 * order is tied to the switch below: 0 change photo, 1 brightness, 2 effect.
	 */
	private void initProfilBtn() {
		profilbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Photo == null) {
					picPhoto();
				} else {
					ArrayList<CustomOption> arrOption = new ArrayList<>();

					CustomOption option = new CustomOption();
					option.title = getResources().getString(
							R.string.change_photo);
					option.icon = ContextCompat.getDrawable(
							MainActivity.this, R.drawable.profile);
					arrOption.add(option);

					option = new CustomOption();
					option.title = getResources()
							.getString(R.string.brightness);
					option.icon = ContextCompat.getDrawable(
							MainActivity.this, R.drawable.brightness);
					arrOption.add(option);

					option = new CustomOption();
					option.title = getResources().getString(
							R.string.photo_effect);
					option.icon = ContextCompat.getDrawable(
							MainActivity.this, R.drawable.effect);
					arrOption.add(option);

					CustomOptionAdapter adapter = new CustomOptionAdapter(
							getApplicationContext(), arrOption);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(getResources()
							.getString(R.string.edit_photo));

					builder.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 1:
										setBrighnessDialog();
										break;

									case 2:
										setEffectDialog();
										break;

									// Row 0, change photo, is handled here through the default
									// branch.
									default:
										picPhoto();
										break;
									}
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	/**
	 * Cover editing needs a photo first. With no cover yet, the category picker opens; otherwise a
	 * menu maps rows 0 change cover, 1 opacity, 2 background color, 3 texture.
	 */
	private void initCoverBtn() {
		coverbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Photo == null) {
					String photo_warning = getResources().getString(
							R.string.no_photo);
					HelperUI.setWarningMessage(photo_warning,
							MainActivity.this);
				} else {
					if (Cover == null) {
						openCategoryCover();
					} else {
						ArrayList<CustomOption> arrOption = new ArrayList<>();

						CustomOption option = new CustomOption();
						option.title = getResources().getString(
								R.string.change_cover);
						option.icon = ContextCompat.getDrawable(
								MainActivity.this, R.drawable.cover);
						arrOption.add(option);

						option = new CustomOption();
						option.title = getResources().getString(
								R.string.change_opacity);
						option.icon = ContextCompat.getDrawable(
								MainActivity.this, R.drawable.opacity);
						arrOption.add(option);

						option = new CustomOption();
						option.title = getResources().getString(
								R.string.change_background_cover);
						option.icon = ContextCompat.getDrawable(
								MainActivity.this, R.drawable.background_cover);
						arrOption.add(option);

						option = new CustomOption();
						option.title = getResources().getString(
								R.string.change_texture);
						option.icon = ContextCompat.getDrawable(
								MainActivity.this, R.drawable.texture_cover);
						arrOption.add(option);

						CustomOptionAdapter adapter = new CustomOptionAdapter(
								getApplicationContext(), arrOption);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setTitle(getResources().getString(
								R.string.edit_cover));

						builder.setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 1:
											setOpacityDialog();
											break;

										case 2:
											setColorCoverDialog();
											break;

										case 3:
											setTextureCoverDialog();
											break;

										// Row 0, change cover, reopens the category picker so the
										// new choice replaces Cover.
										default:
											openCategoryCover();
											break;
										}
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});
	}

	/**
	 * Renders the composite to a file in the background, then hands it to a share chooser. The
	 * file name, the current time in milliseconds, is fixed before the task starts so
	 * onPostExecute can rebuild the exact path saveImage wrote.
	 */
	private void initShareBtn() {
		sharebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Photo == null) {
					String no_photo = getResources()
							.getString(R.string.no_photo);
					HelperUI.setWarningMessage(no_photo, MainActivity.this);
				} else {
					if (!HelperUI.getSDCardWarning(MainActivity.this)) {

						final String file_name = Long.toString(System
								.currentTimeMillis());

						new AsyncTask<Void, Void, Void>() {
							boolean berhasil = false;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();

								pd = new ProgressDialog(MainActivity.this);
								pd.setTitle(R.string.preparing);
								pd.setMessage(getResources().getString(
										R.string.please_wait));
								pd.setCancelable(true);
								pd.setIndeterminate(true);
								pd.show();
							}

							@Override
							protected Void doInBackground(Void... params) {
								try {
									// The 150 ms pause runs off the UI thread. If it is
									// interrupted, saveImage is skipped and berhasil stays false,
									// so the failure message is shown.
									Thread.sleep(150);

									berhasil = saveImage(file_name);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								return null;
							}
                            
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);

								if (pd != null) {
									pd.dismiss();
								}

								if (berhasil) {
									// This path must match the folder and the ".jpg" suffix used
									// in saveImage, otherwise the shared Uri points at a file that
									// does not exist.
									File fileCreated = new File(
											Environment
													.getExternalStorageDirectory(),
											"/exampleapp profil/" + file_name
													+ ".jpg");
									Intent intent = new Intent(
											Intent.ACTION_SEND);
									intent.setType("image/*");
									intent.putExtra(Intent.EXTRA_STREAM,
											Uri.fromFile(fileCreated));

									intent = Intent.createChooser(
											intent,
											getResources().getString(
													R.string.share));
									startActivity(intent);

								} else {
									String creation_failed = getResources().getString(
											R.string.creation_failed);
									HelperUI.setWarningMessage(creation_failed,
											MainActivity.this);
								}
							}
						}.execute();
					}
				}
			}
		});
	}

	/**
	 * Same background render and write as sharing, but the name gets the "exampleapp_" prefix and
	 * success is confirmed with a dialog instead of a chooser.
	 */
	private void initSaveBtn() {
		savebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Photo == null) {
					String photo_warning = getResources().getString(
							R.string.no_photo);
					HelperUI.setWarningMessage(photo_warning,
							MainActivity.this);
				} else {
					if (!HelperUI.getSDCardWarning(MainActivity.this)) {
						new AsyncTask<Void, Void, Void>() {
							private String file_name;
							boolean berhasil = false;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();

								file_name = "exampleapp_"
										+ Long.toString(System
												.currentTimeMillis());

								pd = new ProgressDialog(MainActivity.this);
								pd.setTitle(R.string.preparing);
								pd.setMessage(getResources().getString(
										R.string.please_wait));
								pd.setCancelable(true);
								pd.setIndeterminate(true);
								pd.show();
							}

							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(150);

									berhasil = saveImage(file_name);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);

								if (pd != null) {
									pd.dismiss();
								}

								if (berhasil) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.this);
									builder.setTitle(R.string.success);
									builder.setMessage(getResources()
											.getString(
													R.string.creation_success));
									builder.setCancelable(true);
									builder.setIcon(R.drawable.bradano_small);

									// OK calls cancel rather than dismiss, so the cancel listener
									// below runs both for the button and for a back press.
									builder.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											});

									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											// The interstitial is shown only if one has finished
											// loading; otherwise the dialog just closes.
											if (mInterstitialAd.isLoaded()) {
												mInterstitialAd.show();
											}
										}
									});

									AlertDialog alert = builder.create();

									// pd was dismissed a few lines above, so in the normal flow
									// the success dialog is shown.
									if (!pd.isShowing())
										alert.show();
								} else {
									String creation_failed = getResources().getString(
											R.string.creation_failed);
									HelperUI.setWarningMessage(creation_failed,
											MainActivity.this);
								}
							}
						}.execute();
					}
				}
			}
		});
	}

	/**
	 * Two-row chooser: row 0 opens the gallery with REQUEST_SELECT_PICTURE, and any other row
	 * opens the camera.
	 */
	private void picPhoto() {
		ArrayList<CustomOption> arrOption = new ArrayList<>();

		CustomOption option = new CustomOption();
		option.title = getResources().getString(R.string.browse_gallery);
		option.icon = ContextCompat.getDrawable(this, R.drawable.open);
		arrOption.add(option);

		option = new CustomOption();
		option.title = getResources().getString(R.string.open_camera);
		option.icon = ContextCompat.getDrawable(this, R.drawable.camera);
		arrOption.add(option);

		CustomOptionAdapter adapter = new CustomOptionAdapter(
				getApplicationContext(), arrOption);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_photo));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					browsePic(REQUEST_SELECT_PICTURE);
					break;

				default:
					openCamera();
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shared by the photo and custom-cover paths. The request code decides which onActivityResult
	 * branch receives the picked image.
	 */
	private void browsePic(int REQUEST_CODE) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				REQUEST_CODE);
	}

	private void openCamera() {
		if (!HelperUI.getSDCardWarning(MainActivity.this)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Method m = StrictMode.class.getMethod(
							"disableDeathOnFileUriExposure");
					m.invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(filePhoto));
				intent.putExtra("return-data", true);
				startActivityForResult(intent, REQUEST_CAM);
			} catch (ActivityNotFoundException e) {
				// no camera app available
			}
		}
	}

	/**
	 * When uriPhoto is set, copies its content into filePhoto in 1024-byte chunks, then starts
	 * CropImage on that file. A copy failure is only printed, and the crop still starts on
	 * whatever filePhoto holds.
	 */
	private void cropPhoto() {
		if (uriPhoto != null) {
			try {
				InputStream in = getContentResolver().openInputStream(uriPhoto);
				FileOutputStream out = new FileOutputStream(filePhoto);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Requests a square crop (aspect 1:1) scaled to 500×500 and returned as a bitmap in the
		// "data" extra, which the REQUEST_CROP branch reads.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", filePhoto.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * Previews brightness on a 250×250 copy that carries the current effect, so dragging stays
	 * cheap. Only the button writes the slider value to brightness and rebuilds the full image;
	 * closing the dialog any other way keeps the old value.
	 */
	private void setBrighnessDialog() {
		final Bitmap bm_resize = BitmapEncoder.getResizedBitmap(Photo, 250, 250);
		final Bitmap bmEffect = getBitmapEfek(bm_resize);

        final Dialog brighness_dialog = new Dialog(this);
		brighness_dialog.setContentView(R.layout.seekbar_dialog);
		brighness_dialog.setTitle(R.string.adjust_brightness);

        final ImageView brighnessIV = (ImageView) brighness_dialog.findViewById(R.id.sbImageView);
        final SeekBar brightnessSB = (SeekBar) brighness_dialog.findViewById(R.id.sbSeekbar);
        Button button = (Button) brighness_dialog
				.findViewById(R.id.sbBtn);

		// The slider value is divided by 100 and passed as a float, with the other argument fixed
		// at 1. For example, 150 becomes 1.5f and the default 100 becomes 1.0f.
		brighnessIV.setImageBitmap(BitmapEncoder.changeContrastBrightness(bmEffect, brightness / 100f, 1));

        brightnessSB
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						brighnessIV.setImageBitmap(BitmapEncoder.changeContrastBrightness(bmEffect, progress / 100f, 1));
					}
				});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brightness = brightnessSB.getProgress();

				updateImage();

				brighness_dialog.dismiss();
			}
		});

		// From here on the preview and listener use only bmEffect, so bm_resize is no longer
		// referenced and can be released.
		if (!bm_resize.isRecycled() && bm_resize != null) {
			bm_resize.recycle();
		}

        // setMax must come before setProgress. SeekBar clamps progress to its maximum, which
        // defaults to 100, so a stored brightness of 150 would otherwise come back as 100. Because
        // the listener is already set, a changed progress also refreshes the preview.
        brightnessSB.setMax(200);
        brightnessSB.setProgress(brightness);

		brighness_dialog.show();
	}

	/**
	 * Builds a 120×120 thumbnail for each effect to show in a grid. The grid order (normal,
	 * greyscale, contrast, invert, invert greyscale, emboss, black noise, color noise) must match
	 * the position switch below, and each string set there must match a case in getBitmapEfek.
	 */
	private void setEffectDialog() {
		final Bitmap resize_bitmap = BitmapEncoder.getResizedBitmap(Photo, 120,
				120);
		final Bitmap bm_grey = BitmapEncoder.doGreyscale(resize_bitmap);
		final Bitmap bm_invert = BitmapEncoder.doInvert(resize_bitmap);
		final Bitmap bm_invert_grey = BitmapEncoder.doInvert(bm_grey);

		final Bitmap bm_emboss = BitmapEncoder.emboss(resize_bitmap);
		final Bitmap bm_black_noise = BitmapEncoder.applyBlackFilter(resize_bitmap);
		final Bitmap bm_color_noise = BitmapEncoder.applyFleaEffect(resize_bitmap);

		// Uses contrast level 85, the same value getBitmapEfek applies to the full image, so the
		// thumbnail shows what will be applied.
		final Bitmap contras = BitmapEncoder.doContrast(resize_bitmap, 85);

		ArrayList<GridItem> arr_bitmap = new ArrayList<>();

		GridItem p = new GridItem();
		p.gbr = resize_bitmap;
		p.fileName = getResources().getString(R.string.normal);
		arr_bitmap.add(p);

		p = new GridItem();
		p.gbr = bm_grey;
		p.fileName = getResources().getString(R.string.greyscale);
		arr_bitmap.add(p);

		p = new GridItem();
		p.gbr = contras;
		p.fileName = getResources().getString(R.string.contras);
		arr_bitmap.add(p);

		p = new GridItem();
		p.gbr = bm_invert;
		p.fileName = getResources().getString(R.string.invert);
		arr_bitmap.add(p);

		p = new GridItem();
		p.gbr = bm_invert_grey;
		p.fileName = getResources().getString(R.string.invert_bw);
		arr_bitmap.add(p);

        p = new GridItem();
        p.gbr = bm_emboss;
        p.fileName = getResources().getString(R.string.emboss);
        arr_bitmap.add(p);

        p = new GridItem();
        p.gbr = bm_black_noise;
        p.fileName = getResources().getString(R.string.noise_black);
        arr_bitmap.add(p);

		p = new GridItem();
		p.gbr = bm_color_noise;
		p.fileName = getResources().getString(R.string.noise_color);
		arr_bitmap.add(p);

		GridViewAdapter AdapterGrid = new GridViewAdapter(MainActivity.this,
				R.layout.grid_item_layout, arr_bitmap);

		final Dialog efek_dialog = new Dialog(this);
		efek_dialog.setContentView(R.layout.grid_layout);
		efek_dialog.setTitle(R.string.select_effect);

		GridView gridView = (GridView) efek_dialog
				.findViewById(R.id.gridView);
		gridView.setAdapter(AdapterGrid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Position 0, and any position not listed, falls to "normal".
				switch (position) {
				case 1:
					efekPhoto = "greyscale";
					break;

				case 2:
					efekPhoto = "contras";
					break;

				case 3:
					efekPhoto = "invert";
					break;

				case 4:
					efekPhoto = "invert greyscale";
					break;

                case 5:
                    efekPhoto = "emboss";
                    break;

                case 6:
                    efekPhoto = "black noise";
                    break;

                case 7:
                    efekPhoto = "color noise";
                    break;

				default:
					efekPhoto = "normal";
					break;
				}

				updateImage();

				efek_dialog.dismiss();
			}
		});

		efek_dialog.show();
	}

	/**
	 * Cover category menu: row 0 opens the flag sub-menu, rows 1 and 2 open fixed asset folders,
	 * and row 3 (the default) picks a custom cover from the gallery with REQUEST_CUSTOM_COVER.
	 */
	private void openCategoryCover() {
		ArrayList<CustomOption> arrOption = new ArrayList<>();

		CustomOption option = new CustomOption();
		option.title = getResources().getString(R.string.flag);
		option.icon = ContextCompat.getDrawable(this, R.drawable.flag);
		arrOption.add(option);

		option = new CustomOption();
		option.title = getResources().getString(R.string.soccer_club);
		option.icon = ContextCompat.getDrawable(this, R.drawable.soccer);
		arrOption.add(option);

		option = new CustomOption();
		option.title = getResources().getString(R.string.tech_entertainment);
		option.icon = ContextCompat.getDrawable(this, R.drawable.tech_ent);
		arrOption.add(option);

		option = new CustomOption();
		option.title = getResources().getString(R.string.browse_gallery);
		option.icon = ContextCompat.getDrawable(this, R.drawable.custom_cover);
		arrOption.add(option);

		CustomOptionAdapter adapter = new CustomOptionAdapter(
				getApplicationContext(), arrOption);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_category));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// folderAssets and folderTitles are parallel arrays. The index of the tapped
					// title selects the asset folder, so both must keep the same order.
					final String[] folderAssets = { "asia", "eropa", "na", "sa",
							"oceania", "afrika" };
					final String[] folderTitles = {
							getResources().getString(R.string.asia),
							getResources().getString(R.string.eropa),
							getResources().getString(R.string.north_america),
							getResources().getString(R.string.south_america),
							getResources().getString(R.string.oceania),
							getResources().getString(R.string.africa) };

					Drawable flagIcon = ContextCompat.getDrawable(MainActivity.this,
							R.drawable.flag);
					String flagTitle = getResources().getString(R.string.select_flag);
					openSubCategoryCover(folderAssets, folderTitles, flagIcon, flagTitle);

					break;

				case 1:
					openCover("soccer", getResources().getString(R.string.soccer_club));
					break;

				case 2:
					openCover("tech", getResources().getString(R.string.tech_entertainment));
					break;

				default:
					browsePic(REQUEST_CUSTOM_COVER);
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Lists one row per asset folder, all sharing one icon, and passes the tapped row's folder and
	 * the given title on to openCover. The loop runs over folderAssets.length, so folderTitles
	 * must be at least as long.
	 */
	private void openSubCategoryCover(final String[] folderAssets, String[] folderTitles, Drawable icon, final String title) {
		ArrayList<CustomOption> arrOption = new ArrayList<>();

		for (int i = 0; i < folderAssets.length; i++) {
			CustomOption option = new CustomOption();
			option.title = folderTitles[i];
			option.icon = icon;
			arrOption.add(option);
		}

		CustomOptionAdapter adapter = new CustomOptionAdapter(
				getApplicationContext(), arrOption);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openCover(folderAssets[which], title);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the covers of one asset folder as a grid built by getListCover. Tapping one loads the
	 * full cover for that item through getCoverAsset, replaces Cover and redraws.
	 */
	private void openCover(String folder, String title) {
		final ArrayList<GridItem> list_item = BitmapEncoder.getListCover(
				MainActivity.this, folder);
		GridViewAdapter AdapterGrid = new GridViewAdapter(MainActivity.this,
				R.layout.grid_item_layout, list_item);

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.grid_layout);
		dialog.setTitle(title);

		GridView gridView = (GridView) dialog.findViewById(R.id.gridView);
		gridView.setAdapter(AdapterGrid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
			                        int position, long id) {
				GridItem item = list_item.get(position);

				Cover = BitmapEncoder.getCoverAsset(MainActivity.this,
						item);

				updateImage();

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Reached only from the cover menu, which requires Cover to be non-null. Previews opacity on
	 * 250×250 versions of the processed photo and of the tinted, textured cover, and commits the
	 * slider value to opacity only when the button is pressed.
	 */
	private void setOpacityDialog() {
        final Dialog opacity_dialog = new Dialog(this);
		opacity_dialog.setContentView(R.layout.seekbar_dialog);
		opacity_dialog.setTitle(R.string.adjust_opacity);

        final ImageView sb_iv = (ImageView) opacity_dialog.findViewById(R.id.sbImageView);
        final SeekBar sb = (SeekBar) opacity_dialog.findViewById(R.id.sbSeekbar);
        Button button = (Button) opacity_dialog.findViewById(R.id.sbBtn);

		final Bitmap resize_bitmap = BitmapEncoder.getResizedBitmap(Photo, 250,
				250);
		final Bitmap bmEffect = getBitmapEfek(resize_bitmap);

		final Bitmap bm_brightness = BitmapEncoder.changeContrastBrightness(
				bmEffect, brightness / 100f, 1);

		// The cover is rendered at its own width, as getImageUpdate does, and only then shrunk to
		// 250×250, so the preview shows the same tint and texture as the final image.
		final Bitmap cover = BitmapEncoder.getCoverEdit(this,
				Cover.getWidth(),
				Cover, colorCover, textureCover, true);

		final Bitmap bm_cover = BitmapEncoder.getResizedBitmap(cover, 250, 250);

		sb_iv.setImageBitmap(BitmapEncoder.getTransparentMerged(
				bm_brightness, bm_cover, opacity));

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sb_iv.setImageBitmap(BitmapEncoder.getTransparentMerged(
						bm_brightness, bm_cover, progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				opacity = sb.getProgress();

				updateImage();

				opacity_dialog.dismiss();
			}
		});

		// These intermediates are no longer referenced, because the preview and the listener use
		// only bm_brightness and bm_cover.
		if (!resize_bitmap.isRecycled() && resize_bitmap != null) {
			resize_bitmap.recycle();
		}

		if (!bmEffect.isRecycled() && bmEffect != null) {
			bmEffect.recycle();
		}

		if (!cover.isRecycled() && cover != null) {
			cover.recycle();
		}

		// The maximum is set first so the stored opacity is not clamped. The default of 120 is
		// already above SeekBar's default maximum of 100.
		sb.setMax(255);
		sb.setProgress(opacity);

		opacity_dialog.show();
	}

	/**
	 * colorCover 0 is also Color.TRANSPARENT, so with no tint the color picker opens directly.
	 * Once a color is set, a menu offers changing it or resetting it to transparent, and after a
	 * reset the next visit goes straight to the picker again.
	 */
	private void setColorCoverDialog() {
		if (colorCover == 0) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(MainActivity.this,
					colorCover, new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}

						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							colorCover = color;
							updateImage();
						}
					});
			dialog.show();
		} else {
			ArrayList<CustomOption> arrOption = new ArrayList<>();

			CustomOption option = new CustomOption();
			option.title = getResources().getString(
					R.string.change_cover_color);
			option.icon = ContextCompat.getDrawable(this,
					R.drawable.background_cover);
			arrOption.add(option);

			option = new CustomOption();
			option.title = getResources().getString(
					R.string.transparent_cover_color);
			option.icon = ContextCompat.getDrawable(this,
					R.drawable.background_cover);
			arrOption.add(option);

			CustomOptionAdapter adapter = new CustomOptionAdapter(
					getApplicationContext(), arrOption);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.change_cover_color);

			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								AmbilWarnaDialog d = new AmbilWarnaDialog(
										MainActivity.this, colorCover,
										new AmbilWarnaDialog.OnAmbilWarnaListener() {
											@Override
											public void onCancel(
													AmbilWarnaDialog dialog) {
											}

											@Override
											public void onOk(
													AmbilWarnaDialog dialog,
													int color) {
												colorCover = color;
												updateImage();
											}
										});
								d.show();
							} else {
								colorCover = Color.TRANSPARENT;
								updateImage();
							}
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Builds texture thumbnails by rendering the cover at 120 with the current tint and each
	 * texture, with an untextured "Normal" entry first. Tapping position 0 clears textureCover;
	 * any other position stores that thumbnail's name, which getCoverEdit later uses as the
	 * texture at full size.
	 */
	private void setTextureCoverDialog() {
		final ArrayList<GridItem> list_texture = new ArrayList<>();

		final Bitmap resize_cover = BitmapEncoder.getResizedRatioBitmap(Cover,
				120);

		final Bitmap normal_cover = BitmapEncoder.getCoverEdit(this, 120,
				resize_cover, colorCover, null, false);

		GridItem item = new GridItem();
		item.fileName = "Normal";
		item.gbr = normal_cover;
		list_texture.add(item);

		AssetManager mngr = getResources().getAssets();

		try {
			// Only .png files under texture/thumb are listed, and the name without the extension
			// is what gets stored in textureCover. If listing fails, only the Normal entry is
			// shown.
			String[] str_list = mngr.list("texture/thumb");

			for (int i = 0; i < str_list.length; i++) {
				if (str_list[i].toLowerCase().endsWith(".png")) {
					String file = str_list[i].replace(".png", "");
					GridItem t = new GridItem();
					t.fileName = file;
					t.gbr = BitmapEncoder.getCoverEdit(this,
							120,
							resize_cover, colorCover, file, false);
					list_texture.add(t);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// resize_cover only fed the thumbnails and is released once all of them are built.
		if (!resize_cover.isRecycled() && resize_cover != null) {
			resize_cover.recycle();
		}

		GridViewAdapter AdapterGrid = new GridViewAdapter(MainActivity.this,
				R.layout.grid_item_layout, list_texture);

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.grid_layout);
		dialog.setTitle(R.string.change_texture);

		GridView gridView = (GridView) dialog.findViewById(R.id.gridView);
		gridView.setAdapter(AdapterGrid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (position != 0) {
					GridItem item = list_texture.get(position);
					textureCover = item.fileName;
				} else {
					textureCover = null;
				}

				updateImage();

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Maps efekPhoto to a BitmapEncoder filter. The "invert greyscale" case chains two filters and
	 * releases the intermediate greyscale bitmap. Any unmatched value, including "normal", returns
	 * a mutable ARGB_8888 copy, so callers can recycle the result without touching Source.
	 */
	private Bitmap getBitmapEfek(Bitmap Source) {
		switch (efekPhoto) {
		case "greyscale":
			return BitmapEncoder.doGreyscale(Source);

		case "invert":
			return BitmapEncoder.doInvert(Source);

		case "invert greyscale":
			Bitmap grey = BitmapEncoder.doGreyscale(Source);
			Bitmap upImg = BitmapEncoder.doInvert(grey);

			if (!grey.isRecycled() && grey != null) {
				grey.recycle();
			}

			return upImg;

		case "contras":
			return BitmapEncoder.doContrast(Source, 85);

		case "emboss":
			return BitmapEncoder.emboss(Source);

		case "black noise":
			return BitmapEncoder.applyBlackFilter(Source);

		case "color noise":
			return BitmapEncoder.applyFleaEffect(Source);

		default:
			return Source.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * Rebuilds the whole composite from the full-size Photo. It applies the effect, then
	 * brightness (value / 100), then, if a cover is set, renders the cover with tint and texture
	 * at its own width and merges it with the photo at the current opacity. The intermediates are
	 * recycled before returning.
	 */
	private Bitmap getImageUpdate() {
		final Bitmap bmEffect = getBitmapEfek(Photo);

		Bitmap upCover;
		Bitmap upImg = BitmapEncoder.changeContrastBrightness(bmEffect, brightness / 100f, 1);

		if (Cover != null) {
			final Bitmap tmpCover = BitmapEncoder.getCoverEdit(this,
					Cover.getWidth(),
					Cover, colorCover, textureCover, true);

			upCover = BitmapEncoder.getTransparentMerged(
					upImg, tmpCover, opacity);

			if (!tmpCover.isRecycled() && tmpCover != null) {
				tmpCover.recycle();
			}
		} else {
			upCover = Bitmap.createBitmap(upImg);
		}

		if (!upImg.isRecycled() && upImg != null) {
			upImg.recycle();
		}

		if (!bmEffect.isRecycled() && bmEffect != null) {
			bmEffect.recycle();
		}

		return upCover;
	}

	/**
	 * Every setting change ends here, and the view receives a newly built bitmap each time.
	 */
	private void updateImage() {
		iv.setImageBitmap(getImageUpdate());
	}

	/**
	 * Called from the save and share background tasks. Renders the composite, writes it as a JPEG
	 * at quality 100 into "exampleapp profil" on external storage, and asks the media scanner to
	 * index it. Returns true only when the write finishes without an IOException.
	 */
	private boolean saveImage(String file_name) {
		boolean berhasil = false;

		Bitmap saveImage = getImageUpdate();

		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/exampleapp profil");

		// mkdir creates only the last directory level and its result is not checked. A failure
		// surfaces as the FileNotFoundException caught below.
		if (!dir.exists()) {
			dir.mkdir();
		} else {
			if (!dir.isDirectory()) {
				dir.mkdir();
			}
		}

		File imageFile = new File(Environment.getExternalStorageDirectory(),
				"/exampleapp profil/" + file_name + ".jpg");

		try {
			FileOutputStream fos = new FileOutputStream(imageFile);
			saveImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			if (!saveImage.isRecycled() && saveImage != null) {
				saveImage.recycle();
			}

			// The scan broadcast makes the saved file visible to gallery apps without waiting for
			// a later media scan.
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(imageFile);
			intent.setData(uri);
			sendBroadcast(intent);

			berhasil = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return berhasil;
	}
}
