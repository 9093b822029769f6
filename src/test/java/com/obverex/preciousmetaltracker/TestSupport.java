package com.obverex.preciousmetaltracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

/**
 * Small shared steps of the tests.
 */
final class TestSupport {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The HTML a screen last generated into the WebView. */
	static String page(WebView webView) {
		// Throws if the WebView has had no loadDataWithBaseURL call.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	static Intent nextStarted() {
		// Removes the intent it returns, so each call gives the next one, or null when none is
		// left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits, on the real clock, for the splash screen's timer or ad to start the next screen. */
	static Intent awaitNextStarted() throws InterruptedException {
		Intent next = null;
		// The loop waits at most 100 times 50 ms, so it gives null after about 5 seconds.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			idle();
			next = nextStarted();
		}
		return next;
	}

	static String nextStartedClass() {
		Intent intent = nextStarted();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static String pad(String tag, int length) {
		StringBuilder sb = new StringBuilder(tag);
		while (sb.length() < length) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
