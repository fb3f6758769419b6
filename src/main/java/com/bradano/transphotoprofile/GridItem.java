/*
 * One grid tile: gbr is the bitmap drawn, fileName its label.
 */
package com.bradano.transphotoprofile;

import android.graphics.Bitmap;

public class GridItem {
	public Bitmap gbr;
	public String fileName;
}
