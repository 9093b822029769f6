package com.obverex.preciousmetaltracker;

import static com.obverex.preciousmetaltracker.TestSupport.idle;
import static com.obverex.preciousmetaltracker.TestSupport.nextStartedClass;
import static com.obverex.preciousmetaltracker.TestSupport.pad;
import static com.obverex.preciousmetaltracker.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obverex.util.HelperUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The gold/silver ratio charts, the other gold charts, and the shortcut popup menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

	private MockedStatic<HelperUtils> helperUtils;

	@Before
	public void setUp() {
		// AsyncTasks run inline when submitted, so their work is done before the next statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// CALLS_REAL_METHODS keeps the other HelperUtils methods real; only the stubbed ones
		// change.
		helperUtils = Mockito.mockStatic(HelperUtils.class, Mockito.CALLS_REAL_METHODS);
		// Null takes the path for a page that cannot be had, so no test touches the network.
		helperUtils.when(() -> HelperUtils.downloadHTML(anyString(), anyInt())).thenReturn(null);
		// This state is static and outlives a test in the same JVM, so each test starts from a
		// reset.
		Cache.resetGoldLastRunTime();
	}

	@After
	public void tearDown() {
		// The static mock must be closed. A second mockStatic of the same class on this thread
		// fails while the first is open.
		helperUtils.close();
	}

	@Test
	public void ratioChartsSurviveARotationDuringTheRedraw() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Queues the tasks instead of running them, so the test decides when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		GoldSilverRatioActivityICS ratio = Robolectric.buildActivity(GoldSilverRatioActivityICS.class).setup().get();
		// Iterates over a copy, because running a task may queue more. Tasks queued during this
		// loop stay pending until idle().
		for (Runnable task : new ArrayList<Runnable>(tasks)) {
			task.run();
		}
		// A rotation lands while the redraw of the first load is still queued.
		ratio.onConfigurationChanged(ratio.getResources().getConfiguration());
		idle();

		String html = page((WebView) ratio.findViewById(R.id.goldsilverratio_webview));
		// Matched only up to the query prefix.
		assertTrue(html.contains("http://www.kitco.com/images/live/24h_gold_silver_ratio.gif?0."));
		assertTrue(html.contains("historicalgoldsilverratio.jpg"));
	}

	@Test
	public void otherChartsFillTheGoldTable() {
		// Each change value below sits behind this same prefix.
		String font = "<td><span class=\"green\">" + pad("", 20);
		String fontTag = "<font size=\"1\" face=\"Verdana, Arial, Helvetica, sans-serif\">";
		helperUtils.when(() -> HelperUtils.downloadHTML(anyString(), anyInt())).thenReturn(
				pad("<html><body>", 200) + "<!-- LIVE SPOT GOLD -->MARKET IS OPEN" + fontTag + " Dec 12</font> Spot Market"
				+ fontTag + " Closes in 2:10</font>"
				+ "<div class=\"market_date\">Dec 12, 2026</div>"
				+ "<td>Bid/Ask</td><td nowrap=\"nowrap\">2650.10 -</td><td>2651.10</td>"
				+ "<td>Low/High</td><td>2640.00 -</td><td>2660.00</td>"
				+ "Change" + font + "+12.30</font>" + font + "+0.47%</font>" + font + "-20.00</font>"
				+ font + "-0.75%</font>" + font + "+600.00</font>" + font + "+29.30%</font>"
				+ "<td colspan=\"3\"><a href=\"/charts/livegold.html\" target=\"_blank\">Charts...</a></td>");
		OtherChartsActivity charts = Robolectric.buildActivity(OtherChartsActivity.class).setup().get();
		idle();

		// views and texts are paired by index and must keep the same length and order.
		int[] views = { R.id.market_status, R.id.market_time, R.id.time, R.id.bid, R.id.ask, R.id.low, R.id.high,
				R.id.change, R.id.change_percent, R.id.monthchange, R.id.monthchange_percent, R.id.yearchange,
				R.id.yearchange_percent, R.id.bidask_label };
		String[] texts = { "MARKET IS OPEN", "Closes in 2:10", "Dec 12, 2026", "2650.10", "2651.10", "2640.00",
				"2660.00", "+12.30", "+0.47%", "-20.00", "-0.75%", "+600.00", "+29.30%", "Bid/Ask" };
		for (int i = 0; i < views.length; i++) {
			assertEquals(texts[i], ((TextView) charts.findViewById(views[i])).getText().toString());
		}
	}

	@Test
	public void shortcutMenuOpensTheChosenScreen() {
		// Choosing items[i] on screens[i] must open the next screen, wrapping around. For example,
		// silver on the gold screen opens the silver screen, and gold on the news feed screen
		// opens the gold screen.
		Class<?>[] screens = { GoldPricesActivityICS.class, SilverPricesActivityICS.class,
				PlatinumPricesActivityICS.class, PalladiumPricesActivityICS.class, OverviewActivityICS.class,
				GoldSilverRatioActivityICS.class, NewsFeedActivityICS.class };
		int[] items = { R.id.item_silverprice, R.id.item_platinumprice, R.id.item_palladiumprice, R.id.item_overview,
				R.id.item_goldsilverratio, R.id.item_goldsilvernews, R.id.item_goldprice };
		for (int i = 0; i < screens.length; i++) {
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			idle();
			// Consumed here, so the later nextStartedClass call reads only the start caused by the
			// menu.
			nextStartedClass();
			screen.findViewById(R.id.shortcut_btn).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			// Every screen offers all seven shortcuts.
			assertEquals(7, popup.getMenu().size());
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
			assertEquals(screens[(i + 1) % screens.length].getName(), nextStartedClass());
		}
	}
}
