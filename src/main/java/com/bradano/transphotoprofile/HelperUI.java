package com.bradano.transphotoprofile;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

public class HelperUI {
	public static final String interstial_id = "interstitial-ad-unit";

	public static void setWarningMessage(String message, Activity activity) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the SD-card warning and returns true when external storage is not mounted.
	 */
	public static boolean getSDCardWarning(Activity activity) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		setWarningMessage(activity.getString(R.string.sdcard_warning), activity);
		return true;
	}
}
