/* A stand-in for the Google Mobile Ads SDK, which these registries don't serve. */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
