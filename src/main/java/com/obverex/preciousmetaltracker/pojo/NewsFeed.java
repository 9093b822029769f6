package com.obverex.preciousmetaltracker.pojo;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A news feed: its name, icon and RSS address. The icon is not serializable, so the screens pass
 * a copy without it in intent extras.
 */
public class NewsFeed implements Serializable {
	private final String name;
	/**
	 * Null when the feed row has no icon blob. Serializing a feed with a non-null icon fails,
	 * since Bitmap is not Serializable.
	 */
	private final Bitmap icon;
	private final String rssFeedUrl;

	public NewsFeed(String name, Bitmap icon, String rssFeedUrl) {
		this.name = name;
		this.icon = icon;
		this.rssFeedUrl = rssFeedUrl;
	}

	public String getName() {
		return name;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getRssFeedUrl() {
		return rssFeedUrl;
	}
}
