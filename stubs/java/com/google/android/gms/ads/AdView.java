// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdView): a plain view that
// shows the text "AD" and loads nothing. A tap on it counts as a click on the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener adListener;
	private boolean paused;

	public AdView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) adListener.onAdClicked();
			}
		});
	}

	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize adSize) {
		setMinimumHeight((int)(adSize.getHeight() * getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener adListener) { this.adListener = adListener; }

	public void loadAd(AdRequest adRequest) {}
	public void pause() { paused = true; }
	public void resume() { paused = false; }

	/** For tests only: whether pause() was called after the last resume(). */
	public boolean isPausedForTest() { return paused; }
}
