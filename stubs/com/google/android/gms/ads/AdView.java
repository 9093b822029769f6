// Stand-in for Google Mobile Ads' banner view: no ad network is reachable here, so a requested
// banner never loads and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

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
