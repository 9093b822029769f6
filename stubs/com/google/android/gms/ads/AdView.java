// Stand-in for Google Mobile Ads' banner view: no ad network is reachable here, so a requested
// banner never loads and the view, an empty frame, keeps no size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Ignored, unlike in the SDK's banner view.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "no ad network, banner " + adUnitId + " not loaded");
	}

	public void destroy() {
	}
}
