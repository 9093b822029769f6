/*
 * Drives the overview screen by calling, directly, the page handler that the collector WebView
 * registers as HtmlViewer. The test then reads the HTML the screen loads into its second WebView.
 * A bare page must close the wait dialog. A page with four spot rows must show their prices,
 * colour each percentage by direction, and link each metal, whose link the WebView client turns
 * into that metal's screen.
 */
package com.obverex.preciousmetaltracker;

import static com.obverex.preciousmetaltracker.TestSupport.idle;
import static com.obverex.preciousmetaltracker.TestSupport.nextStartedClass;
import static com.obverex.preciousmetaltracker.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The overview: the collector's page, handed over through HtmlViewer.showHTML, gives the four
 * metals, and a tap on a metal opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

	private static final String CELL = "<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"";
	private static final String VALUE = "<span class=\"data-table-row-cell__value\">";

	/**
	 * Builds one table row as the collector page lays it out: the label, then unit, price, change,
	 * percent and time cells, with direction as both data-type and aria-label of the percent cell.
	 * For example, row("Gold Spot", "2,650.10", "+12.30", "better", ...) gives Gold Spot and five
	 * td cells, with better twice in the fourth.
	 */
	private static String row(String label, String price, String change, String direction, String percent, String time) {
		return label + "<td class=\"data-table-row-cell\" data-type=\"plain-text\" aria-label=\"plain-text\">"
				+ VALUE + "USD/t oz.</span></td>"
				+ "<td class=\"data-table-row-cell\" data-type=\"value\" aria-label=\"value\">" + VALUE + price + "</span></td>"
				+ "<td class=\"data-table-row-cell data-table-row-cell__next-value\">" + VALUE + change + "</span></td>"
				+ CELL + direction + "\" aria-label=\"" + direction + "\">" + VALUE + percent + "</span></td>"
				+ CELL + "time\" aria-label=\"time\">" + VALUE + time + "</span></td>\n";
	}

	@Before
	public void setUp() {
		// Runs each AsyncTask's background work on the calling thread, so a fetch started during
		// setup or showHTML is done by the next idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clears the overview's stored run time so that no earlier test's result carries into this
		// one.
		Cache.resetOverviewLastRunTime();
	}

	@Test
	public void collectedPageShowsFourMetalsAndTapsOpenThem() {
		OverviewActivityICS overview = Robolectric.buildActivity(OverviewActivityICS.class).setup().get();
		idle();
		WebView collector = (WebView) overview.findViewById(R.id.overview_webview_collector);
		OverviewActivity.MyJavaScriptInterface htmlViewer =
				(OverviewActivity.MyJavaScriptInterface) shadowOf(collector).getJavascriptInterface("HtmlViewer");
		// Taken before any page arrives, so this is the dialog the screen opened during setup.
		Dialog wait = ShadowDialog.getLatestDialog();
		// A page with none of the expected headings or rows; the wait dialog must still be gone
		// afterwards.
		htmlViewer.showHTML("<html>Service unavailable</html>");
		idle();
		assertFalse(wait.isShowing());

		htmlViewer.showHTML("<html><h2 class=\"table-container__title\">Gold</h2>\t"
				+ row("Gold Spot", "2,650.10", "+12.30", "better", "+0.47%", "13:10:10")
				+ row("Silver Spot", "31.10", "-0.20", "worse", "-0.64%", "13:10:11")
				+ "<h3 class=\"table-container__title\">Other Precious Metals</h3>"
				+ row("Platinum Spot", "950.00", "+5.00", "better", "+0.53%", "13:10:12")
				+ row("Palladium Spot", "1,010.00", "-3.00", "worse", "-0.30%", "13:10:13")
				+ "<h2 class=\"table-container__title\">Industrial Metals</h2></html>");
		idle();

		WebView shown = (WebView) overview.findViewById(R.id.overview_webview);
		String html = page(shown);
		// The last value appears in none of the rows, so it checks the screen's own time text
		// rather than a copied cell.
		for (String value : new String[] { "2,650.10", "31.10", "950.00", "1,010.00", "13:10:00 NY Time" }) {
			assertTrue(value, html.contains(value));
		}
		assertTrue(html.contains("<span style=\"color:lime\" >+0.47%</span>"));
		assertTrue(html.contains("<span style=\"color:red\" >-0.64%</span>"));
		assertTrue(html.contains("<span style=\"color:red\" >-0.30%</span>"));

		String[] links = { "gold", "silver", "platinum", "palladium" };
		Class<?>[] screens = { GoldPricesActivityICS.class, SilverPricesActivityICS.class,
				PlatinumPricesActivityICS.class, PalladiumPricesActivityICS.class };
		for (int i = 0; i < links.length; i++) {
			String link = "http://www.metal-links.example/app/" + links[i];
			assertTrue(html.contains(link));
			// True means the client handled the link itself instead of letting the WebView load
			// it. Reading the started intent removes it, so each pass sees only its own screen.
			assertTrue(shadowOf(shown).getWebViewClient().shouldOverrideUrlLoading(shown, link));
			assertEquals(screens[i].getName(), nextStartedClass());
		}
	}
}
