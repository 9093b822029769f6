// Stand-in for the Facebook SDK's share dialog: with no Facebook app here, presenting it opens
// nothing and gives back an empty pending call.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {
	/**
	 * Starts no activity, unlike the SDK's dialog.
	 */
	public PendingCall present() {
		return new PendingCall();
	}

	public static class PendingCall {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}
}
