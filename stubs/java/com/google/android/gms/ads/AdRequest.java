/* Stand-in for Google Mobile Ads of Google Play services: an ad request, written from this project's callers. */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
