/*
 * Checks the four price screens against pages served by stubbing the static
 * HelperUtils.downloadHTML for any URL and number. Each test opens a screen with Robolectric,
 * drains the main looper and reads the HTML last loaded into the screen's WebView. goldPage,
 * silverPage and marketPage build the markup each screen reads. A null download must raise an
 * Unable to connect toast, and refresh must restart the screen and download again.
 */
package com.obverex.preciousmetaltracker;

import static com.obverex.preciousmetaltracker.TestSupport.idle;
import static com.obverex.preciousmetaltracker.TestSupport.nextStarted;
import static com.obverex.preciousmetaltracker.TestSupport.pad;
import static com.obverex.preciousmetaltracker.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The four price screens: each parses its downloaded page into the generated HTML, says when it
 * cannot connect, and fetches again on refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PricesTest {

	/**
	 * Static mock of HelperUtils, opened in setUp and closed in tearDown around each test.
	 */
	private MockedStatic<HelperUtils> helperUtils;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// CALLS_REAL_METHODS keeps every HelperUtils method real except those a test stubs, here
		// downloadHTML.
		helperUtils = Mockito.mockStatic(HelperUtils.class, Mockito.CALLS_REAL_METHODS);
		// All four run times are cleared so that no stored time from another test carries over.
		Cache.resetGoldLastRunTime();
		Cache.resetSilverLastRunTime();
		Cache.resetPlatinumLastRunTime();
		Cache.resetPalladiumLastRunTime();
	}

	@After
	public void tearDown() {
		// Mockito allows one static mock of a class per thread, so leaving it open would make the
		// next test's mockStatic fail.
		helperUtils.close();
	}

	static String goldPage() {
		// The same green tag opens every change figure, even the negative 30-day ones. The test
		// expects -0.75% in red, so the shown colour cannot come from this tag.
		String font = "<font color=\"green\">";
		return "<!-- LIVE SPOT GOLD -->MARKET IS OPEN Live Spot Gold"
				+ "<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"1\">Closes in 2:10</font>"
				+ "<div id=\"AU_market_date\" class=\"market_date\" style=\"margin-bottom:5px;\">Dec 12, 2026 10:00</div>"
				+ "<td style=\"border-top: 1px solid #ccc;\"><strong>Bid/Ask</strong></td>"
				+ "<td nowrap=\"nowrap\" colspan=\"2\" style=\"border-top: 1px solid #ccc;\"><strong><span id=\"AU-bid\">2650.10</span>"
				+ "<span id=\"AU-ask\">2651.10</span>"
				+ "<td>Low/High</td><td colspan=\"2\"><span id=\"AU-low\">2640.00</span><span id=\"AU-high\">2660.00</span>"
				+ "Change<td><span id=\"AU-change\" class=\"green\">" + font + "+12.30</font>"
				+ "<td><span id=\"AU-change-percent\" class=\"green\">" + font + "+0.47%</font>"
				+ "<td><span id=\"AU-change-30day\" class=\"green\">" + font + "-20.00</font>"
				+ "<td><span id=\"AU-change-percent-30day\" class=\"green\">" + font + "-0.75%</font>"
				+ "<td><span id=\"AU-change-1year\" class=\"green\">" + font + "+600.00</font>"
				+ "<td><span id=\"AU-change-percent-1year\" class=\"green\">" + font + "+29.30%</font>"
				+ "<a href=\"/charts/livegold.html\" target=\"_blank\" class=\"lsg_bottom_links\">";
	}

	static String silverPage() {
		return "<!--LIVE SILVER SPOT PRICE TAG--> MARKET IS OPEN SPOT MARKET"
				+ "<TD class='marketstime' align='middle'> Closes in 2:10</TD>"
				+ "<!--THE DATE TAG--><b>Dec 12, 2026</b>"
				+ "<!--THE BID ASK TAG-->" + pad("<TR class=\"spot\" bgColor='#f1f1f1'><TD>Bid/Ask</TD>", 85) + "31.10</font>"
				+ "<fontcolor=''>31.20</font>"
				+ "<TD>Low/High</TD><fontcolor=''>30.50</font><fontcolor=''>31.50</font>"
				+ "<TD>Change</TD><fontcolor='green'>+0.20</font><fontcolor='green'>(+0.65%)</font>"
				+ "<TD>30DayChg</TD><fontcolor='red'>-1.10</font><fontcolor='red'>(-3.40%)</font>"
				+ "<TD>1YearChg</TD><fontcolor='green'>+5.00</font><fontcolor='green'>(+19.00%)</font>"
				+ "<a style=\"COLOR: #333333;cursor:hand\" onClick=\"javascript:window.open('charts/24hoursspot.html',"
				+ "'DailySilverChart','location=1,status=1,scrollbars=1,width=700,height=570')\">";
	}

	/** The market page both the platinum and the palladium screens read, with one metal's row. */
	static String marketPage(String id, String name, String title) {
		// id prefixes every cell id, so PT gives PT-bid and PT-ask, and name and title fill the
		// metal's link. The change-percent tag is padded to 56 characters. Date and time sit in
		// separate cells, yet the test expects them joined as 12/12/2026 10:00 NY Time.
		return "<div id=\"market_status_ny\">MARKET IS OPEN <span class=\"info\">(closes in 2:10)</span></div>"
				+ "<a title=\"" + title + "\"><span class=\"name_icon\"></span>" + name + "</a></td>"
				+ "<td id=\"" + id + "-date\" class=\"date\">12/12/2026</td>"
				+ "<td id=\"" + id + "-time\" class=\"time\">10:00</td>"
				+ "<td id=\"" + id + "-bid\">950.00</td><td id=\"" + id + "-ask\">955.00</td>"
				+ "<td id=\"" + id + "-change\" class=\"change\"><p class=spotgreen>+5.00</p></td>"
				+ pad("<td id=\"" + id + "-change-percent\"", 56) + "><p class=spotgreen>+0.53%</p></td>"
				+ "<td id=\"" + id + "-low\">940.00</td><td id=\"" + id + "-high\">960.00</td>"
				+ "<td class=\"name\"><a href=\"/charts/rhodium.html\"";
	}

	private void serve(String page) {
		// Stubs downloadHTML for any URL and number; a later call restubs it, and the latest
		// stubbing wins.
		helperUtils.when(() -> HelperUtils.downloadHTML(anyString(), anyInt())).thenReturn(page);
	}

	private <T extends Activity> T open(Class<T> screen) {
		// setup() takes the activity through create, start, resume and visible; idle() then runs
		// whatever was posted to the main looper, including the download's result.
		T activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		return activity;
	}

	private String shown(Activity activity, int webViewId) {
		return page((WebView) activity.findViewById(webViewId));
	}

	@Test
	public void goldPricesComeFromThePage() {
		serve(goldPage());
		String html = shown(open(GoldPricesActivityICS.class), R.id.goldprice_webview);
		assertTrue(html.contains("MARKET IS OPEN"));
		assertTrue(html.contains("Closes in 2:10"));
		assertTrue(html.contains("<b>2650.10</b>"));
		assertTrue(html.contains("<b>2651.10</b>"));
		assertTrue(html.contains("2660.00"));
		assertTrue(html.contains("<span style=\"color:red\" >-0.75%</span>"));
		assertTrue(html.contains("<span style=\"color:lime\" >+29.30%</span>"));
	}

	@Test
	public void silverPricesComeFromThePage() {
		serve(silverPage());
		String html = shown(open(SilverPricesActivityICS.class), R.id.silverprice_webview);
		assertTrue(html.contains("Closes in 2:10"));
		assertTrue(html.contains("31.10</b>"));
		assertTrue(html.contains("31.20</b>"));
		assertTrue(html.contains("31.50"));
		assertTrue(html.contains("(-3.40%)"));
		assertTrue(html.contains("(+19.00%)"));
	}

	@Test
	public void platinumAndPalladiumPricesComeFromTheMarketPage() {
		// Each row holds the id prefix, link name, link title, screen class and WebView id, in the
		// order marketPage and shown take them.
		Object[][] metals = { { "PT", "PLATINUM", "Platinum Price", PlatinumPricesActivityICS.class, R.id.platinum_webview },
				{ "PD", "PALLADIUM", "Palladium Price", PalladiumPricesActivityICS.class, R.id.palladium_webview } };
		for (Object[] metal : metals) {
			serve(marketPage((String) metal[0], (String) metal[1], (String) metal[2]));
			String html = shown(open(((Class<?>) metal[3]).asSubclass(Activity.class)), (Integer) metal[4]);
			// Both metals are served the same numbers, so one list of expected values serves both.
			for (String value : new String[] { "closes in 2:10", "12/12/2026 10:00 NY Time", "950.00", "955.00",
					"+5.00", "+0.53%", "960.00" }) {
				assertTrue(metal[1] + " " + value, html.contains(value));
			}
		}
	}

	@Test
	public void noPageSaysUnableToConnect() {
		// A null page acts as a failed download for every screen.
		helperUtils.when(() -> HelperUtils.downloadHTML(anyString(), anyInt())).thenReturn(null);
		Class<?>[] screens = { GoldPricesActivityICS.class, SilverPricesActivityICS.class,
				PlatinumPricesActivityICS.class, PalladiumPricesActivityICS.class };
		for (Class<?> screen : screens) {
			// Clears earlier toasts so that the latest one belongs to this screen.
			ShadowToast.reset();
			open(screen.asSubclass(Activity.class));
			assertTrue(screen.getSimpleName(), ShadowToast.getTextOfLatestToast().startsWith("Unable to connect"));
		}
	}

	@Test
	public void refreshFetchesAgain() {
		// Only platinum's page is served. Palladium is still opened first to give it a fresh run
		// time, which refreshing platinum must not clear.
		serve(marketPage("PT", "PLATINUM", "Platinum Price"));
		open(PalladiumPricesActivityICS.class);
		PlatinumPricesActivityICS platinum = open(PlatinumPricesActivityICS.class);
		// Forgets the downloads made while opening, so verify counts only those of the restarted
		// screen.
		helperUtils.clearInvocations();

		// A null view is enough for the handler, which queues a new intent for the platinum
		// screen.
		platinum.onClickRefresh(null);
		Intent again = nextStarted();
		assertEquals(PlatinumPricesActivityICS.class.getName(), again.getComponent().getClassName());
		// Palladium's run time, set when it opened, still counts as fresh at two minutes.
		assertFalse(Cache.isPalladiumLastRunTimeExpired(2));
		// Opening the restarted intent must download again, although platinum's page was fetched
		// just before.
		Robolectric.buildActivity(PlatinumPricesActivityICS.class, again).setup();
		helperUtils.verify(() -> HelperUtils.downloadHTML(anyString(), anyInt()), Mockito.atLeastOnce());
	}
}
