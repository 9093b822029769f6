// Stand-in for Google Mobile Ads' AdRequest: with no ad network to send it to, a request carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * Drops the keyword, unlike the SDK's Builder.
		 */
		public Builder addKeyword(String keyword) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
