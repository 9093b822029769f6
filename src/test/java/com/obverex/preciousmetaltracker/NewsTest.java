package com.obverex.preciousmetaltracker;

import static com.obverex.preciousmetaltracker.TestSupport.idle;
import static com.obverex.preciousmetaltracker.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.obverex.preciousmetaltracker.db.GSPCDbAdapter;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;
import com.obverex.preciousmetaltracker.util.DataManager;
import com.obverex.util.HelperUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * News: the feed list from the database, a feed's news from its RSS, the preview of one item,
 * share and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The first item has all five tags. The second lacks pubDate and content:encoded, so those
	 * fields come back null.
	 */
	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
			+ "<channel><title>Local</title>"
			+ "<item><title>Gold climbs</title><link>http://news.example/gold</link><pubDate>Sat, 12 Dec 2026 10:00:00 GMT</pubDate>"
			+ "<description>Short</description><content:encoded><![CDATA[<p>Gold rose on the day.</p>]]></content:encoded></item>"
			+ "<item><title>Silver slips</title><link>http://news.example/silver</link><description>Silver fell.</description></item>"
			+ "</channel></rss>";

	private final Context context = RuntimeEnvironment.getApplication();
	private final AtomicInteger downloads = new AtomicInteger();
	private HttpServer server;
	private String feedUrl;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 picks a free port, and the real port is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rss", exchange -> {
			// Counts requests, to show the news list is cached and refresh downloads it again.
			downloads.incrementAndGet();
			byte[] body = RSS.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/rss";
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		// The row is stored without an icon.
		db.addToCacheFeedList("Local News", feedUrl, null);
		db.close();
		// The feed list is static and was read before this row existed, so it must be reread.
		DataManager.getNewsFeedList(true, context);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void feedToNewsToPreviewAndShare() throws Exception {
		NewsFeedActivityICS feeds = Robolectric.buildActivity(NewsFeedActivityICS.class).setup().get();
		idle();
		ListView feedList = (ListView) feeds.findViewById(R.id.list);
		// Gold News comes first, ahead of the row this test added.
		assertEquals(3, feedList.getAdapter().getCount());
		// A height above zero shows the list was laid out.
		assertTrue(feedList.getHeight() > 0);
		List<NewsFeed> feedRows = DataManager.getNewsFeedList(false, context);
		assertEquals("Gold News", feedRows.get(0).getName());
		assertTrue(feedRows.get(0).getIcon() != null);
		assertEquals("Local News", feedRows.get(1).getName());
		shadowOf(feedList).performItemClick(1);
		Intent newsIntent = nextStarted();
		assertEquals(NewsListActivity.class.getName(), newsIntent.getComponent().getClassName());

		NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class, newsIntent).setup().get();
		idle();
		ListView newsList = (ListView) news.findViewById(R.id.list);
		assertEquals(2, newsList.getAdapter().getCount());
		// Only one download so far: the list was fetched once when the news screen opened.
		assertEquals(1, downloads.get());
		shadowOf(newsList).performItemClick(0);
		Intent previewIntent = nextStarted();
		assertEquals(NewsPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());

		NewsPreviewActivity preview = Robolectric.buildActivity(NewsPreviewActivity.class, previewIntent).setup().get();
		idle();
		String html = URLDecoder.decode(shadowOf((WebView) preview.findViewById(R.id.newspreview_webview)).getLastLoadData().data, "UTF-8");
		assertTrue(html.contains("<a href=\"http://news.example/gold\">Gold climbs</a>"));
		assertTrue(html.contains("<b>Local News</b> on Sat, 12 Dec 2026 10:00:00 GMT"));
		assertTrue(html.contains("<p>Gold rose on the day.</p>"));
		assertTrue(html.contains(">Read More</a>"));

		preview.onClickShare(null);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text comes from DataManager.currentNews, which here must be the first item.
		assertEquals("Gold climbs\nhttp://news.example/gold", send.getStringExtra(Intent.EXTRA_TEXT));

		// Refresh skips the cached list, so the feed is downloaded a second time.
		news.onClickRefresh(null);
		idle();
		assertEquals(2, downloads.get());
	}

	@Test
	public void feedThatTimesOutSaysUnableToConnect() {
		try (MockedStatic<HelperUtils> helperUtils = Mockito.mockStatic(HelperUtils.class, Mockito.CALLS_REAL_METHODS)) {
			helperUtils.when(() -> HelperUtils.downloadHTML(ArgumentMatchers.anyString(), ArgumentMatchers.anyInt()))
					.thenThrow(new SocketTimeoutException());
			Intent intent = new Intent(context, NewsListActivity.class)
					.putExtra("selectednewsfeed", new NewsFeed("Slow", null, "http://127.0.0.1:9/slow"));
			Robolectric.buildActivity(NewsListActivity.class, intent).setup();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect"));
		}
	}
}
