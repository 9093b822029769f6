package com.obverex.preciousmetaltracker.util;

import android.app.Activity;
import android.content.Intent;

import com.obverex.preciousmetaltracker.HomeActivity;
import com.obverex.preciousmetaltracker.NewsPreviewActivity;
import com.obverex.preciousmetaltracker.R;
import com.obverex.preciousmetaltracker.pojo.News;

/**
 * Shares the app's store link or the news item on screen through Android's share sheet.
 */
public class ShareHelper {

	/**
	 * Any type other than SHARENEWS shares the app link.
	 */
	public static final int SHAREAPP = 0;
	public static final int SHARENEWS = 1;

	private final Activity activity;
	private final int type;

	public ShareHelper(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String track;
		if (type == SHARENEWS) {
			// Throws NullPointerException when no news item has been set.
			News news = DataManager.currentNews;
			intent.putExtra(Intent.EXTRA_SUBJECT, news.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + "\n" + news.getUrl());
			// The title goes into the tracked path as is, spaces and slashes included.
			track = "/share/news/" + news.getTitle();
		} else {
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
			track = "/share/app";
		}
		activity.startActivity(Intent.createChooser(intent, "Share via"));

		// Only these two activities record the share; other activities share without tracking.
		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).extendedTrackPageView(track);
		} else if (activity instanceof NewsPreviewActivity) {
			((NewsPreviewActivity) activity).extendedTrackPageView(track);
		}
	}
}
