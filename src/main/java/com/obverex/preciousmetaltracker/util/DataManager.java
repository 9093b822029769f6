package com.obverex.preciousmetaltracker.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import com.obverex.preciousmetaltracker.db.GSPCDbAdapter;
import com.obverex.preciousmetaltracker.pojo.News;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;
import com.obverex.util.HelperUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The news data the screens share: the feed list from the database, each feed's news from its
 * RSS, and the feed and news item on screen.
 */
public class DataManager {

	/**
	 * Shared mutable state for all screens. getNewsListByFeed sets currentFeed, and ShareHelper
	 * reads currentNews, which must be set before a news share.
	 */
	public static NewsFeed currentFeed;
	public static News currentNews;
	public static boolean clickedExternalLink = false;

	private static List<NewsFeed> newsFeedList;
	private static final Map<String, List<News>> newsListByFeedUrl = new HashMap<String, List<News>>();

	/**
	 * The feeds of the cachefeedlist table, read once and kept unless refresh is asked for. It
	 * declares the download timeout that its callers catch.
	 */
	public static synchronized List<NewsFeed> getNewsFeedList(boolean refresh, Context context) throws SocketTimeoutException {
		if (newsFeedList == null || refresh) {
			List<NewsFeed> feeds = new ArrayList<NewsFeed>();
			GSPCDbAdapter db = new GSPCDbAdapter(context).open();
			Cursor c = db.fetchCacheFeedList();
			while (c.moveToNext()) {
				// Relies on fetchCacheFeedList returning the name, the RSS URL and the icon as
				// columns 0, 1 and 2.
				byte[] icon = c.getBlob(2);
				feeds.add(new NewsFeed(c.getString(0), icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length), c.getString(1)));
			}
			c.close();
			db.close();
			// Assigned only after the whole table is read, so an exception midway leaves the
			// previous list in place.
			newsFeedList = feeds;
		}
		return newsFeedList;
	}

	/**
	 * True while the feed list has not been read yet.
	 */
	public static boolean isRetrieveNewsFeedFromServer(Context context) {
		return newsFeedList == null;
	}

	/**
	 * The feed's news, parsed from its RSS items; none when the feed cannot be had. Each feed's
	 * list is kept, so the same list comes back until refresh downloads it again.
	 */
	public static synchronized List<News> getNewsListByFeed(NewsFeed feed, boolean refresh) throws Exception {
		// Set before the download, so it changes even when the download throws.
		currentFeed = feed;
		List<News> newsList = newsListByFeedUrl.get(feed.getRssFeedUrl());
		if (newsList == null || refresh) {
			// The timeout is 10 seconds, and a timeout propagates to the caller. Any other failure
			// gives null, and an empty list is then cached for this URL until refresh.
			String rss = HelperUtils.downloadHTML(feed.getRssFeedUrl(), 10);
			newsList = new ArrayList<News>();
			if (rss != null) {
				NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(rss.getBytes("UTF-8"))).getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					// The default factory is not namespace-aware, so "content:encoded" matches
					// only that literal prefix. A feed that binds the namespace to another prefix
					// yields null content.
					newsList.add(new News(text(item, "title"), text(item, "link"), text(item, "pubDate"),
							text(item, "description"), text(item, "content:encoded")));
				}
			}
			newsListByFeedUrl.put(feed.getRssFeedUrl(), newsList);
		}
		return newsList;
	}

	/**
	 * Gives the text of the first matching descendant, or null when there is none. An empty
	 * element gives "".
	 */
	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	public static void disableCrossPromoteFlag(Context context) {
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		db.setValueByFlag("crosspromote", "0", null);
		db.close();
	}
}
