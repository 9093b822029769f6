package com.obverex.preciousmetaltracker.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.obverex.preciousmetaltracker.R;

public class ActivityHelper {

	/**
	 * The shortcut button opens a PopupMenu, which needs API 14; below it DashboardActivity starts
	 * the screens that have no showPopup, so the button is hidden there.
	 */
	public static void checkShortcutFeatureCompatibility(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The activity's layout must contain shortcut_btn; otherwise findViewById returns null
			// and this line throws.
			activity.findViewById(R.id.shortcut_btn).setVisibility(View.GONE);
		}
	}
}
