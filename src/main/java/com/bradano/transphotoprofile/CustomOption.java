/*
 * Holds one menu row for CustomOptionAdapter: its text and start icon.
 */
package com.bradano.transphotoprofile;

import android.graphics.drawable.Drawable;

public class CustomOption {
	public String title;
	public Drawable icon;
}
