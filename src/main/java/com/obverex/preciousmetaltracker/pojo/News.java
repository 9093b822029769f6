package com.obverex.preciousmetaltracker.pojo;

import java.io.Serializable;

/**
 * One news item of a feed.
 */
public class News implements Serializable {
	/**
	 * Any field may be null, because DataManager stores null for an RSS item tag that is absent,
	 * such as a missing pubDate.
	 */
	private final String title;
	private final String url;
	private final String pubDate;
	private final String description;
	private final String content;

	public News(String title, String url, String pubDate, String description, String content) {
		this.title = title;
		this.url = url;
		this.pubDate = pubDate;
		this.description = description;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}
}
