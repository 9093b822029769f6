// Stand-in for Google Mobile Ads' AdSize: only the banner size the screens ask for.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Holds no width or height, unlike the SDK's constant.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
