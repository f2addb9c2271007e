// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest): an empty request.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {}

	public static class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}
