// Stand-in for the Facebook SDK's UiLifecycleHelper: no Facebook app or sign-in service is
// reachable here, so it follows the activity's lifecycle without a session and logs dialog calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
	}

	/**
	 * Unlike the SDK, this stub keeps nothing for onActivityResult.
	 */
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		Log.i("UiLifecycleHelper", "no Facebook app, dialog call not tracked");
	}
}
