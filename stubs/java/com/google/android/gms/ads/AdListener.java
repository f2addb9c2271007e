// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener): only the click callback.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {}
}
