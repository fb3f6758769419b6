/* A stand-in for the Google Mobile Ads SDK, which these registries don't serve. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
