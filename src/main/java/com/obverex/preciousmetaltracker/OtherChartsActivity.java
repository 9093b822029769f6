/*
 * Shows a gold quote table cut out of a downloaded web page, along with the title bar, an ad slot,
 * a linked footer and analytics hooks. onCreate and onConfigurationChanged build the layout, show
 * a progress dialog and start UpdateDataTask, which runs updateData off the UI thread. updateData
 * checks the gold cache expiry, has updateTable download and slice the page into
 * Cache.gold_table_data, and posts empty messages to handler. The handler reads the shared loaded
 * field to decide whether to dismiss the dialog, then calls updateViews to copy the thirteen
 * cached strings into the table.
 */
package com.obverex.preciousmetaltracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.util.HelperUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.regex.Pattern;

/**
 * Activity to display the gold price table and other gold charts.
 */
public class OtherChartsActivity extends DashboardActivity {

	static final boolean DEBUG = false;
	/**
	 * Assigned by StartGATrackerTask on a background thread and read by the tracking tasks and
	 * onDestroy; it is null until that task has run.
	 */
	private GoogleAnalyticsTracker tracker;

	/**
	 * Shared by onCreate, onConfigurationChanged, the handler, updateViews and onDestroy; each
	 * dismisses it after its own showing check, and all but updateViews then set it to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Progress marker written by the background thread and read by the handler: 0 means no pass
	 * has finished, 20 is set once updateTable has parsed all thirteen cells, and 100 once
	 * updateData has finished its pass.
	 */
	private Integer loaded = 0;
	/**
	 * Built with the no-argument constructor while the activity is created, so it is bound to the
	 * main looper and its view updates run on the UI thread. Messages carry no data; the handler
	 * acts on whatever loaded holds when it runs, which may be later than when the message was
	 * sent.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (loaded < 100) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setProgress(100);
				}
				// In this branch loaded is 0 or 20; only 20 dismisses the dialog, so a message
				// from updateCharts on the cached path can refresh the views while the dialog
				// stays up.
				if (loaded >= 20) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				updateViews();
				// Scrolling happens only on these early passes, leaving the view at the top after
				// the table text is filled in.
				if (loaded <= 20) {
					scrollALittleView();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				updateViews();
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleFromActivityLabel(R.id.title_text);

		// Portrait and landscape use different layouts, and only the portrait branch reveals and
		// fills the ad container.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.activity_othercharts);
			LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
			layout.setVisibility(View.VISIBLE);
			setupAdView(layout, "YOUR_AD_UNIT_ID");
		} else {
			setContentView(R.layout.activity_othercharts_landscape);
		}

		// Must come after setContentView, because it looks up the home, refresh and scroll views
		// in the layout just inflated.
		setupGoogleAnalytics();

		// Display a progress dialog and and update gold data in background
		// thread
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Indeterminate and cancelable: pressing back closes the dialog but does not stop the
		// UpdateDataTask started next.
		progressDialog = ProgressDialog.show(this, "",
				"Retrieving data. Please wait...", true, true);
		new UpdateDataTask().execute((Void) null);

		TextView title_text = (TextView) findViewById(R.id.footer);
		Pattern newsfeed_pattern = Pattern.compile("Kitco.com");
		// Linkify turns each match of the pattern in the footer into a link whose URL is the given
		// prefix followed by the matched text.
		Linkify.addLinks(title_text, newsfeed_pattern, "http://www.");

		setupAboutDialog();
	}

	/**
	 * Called when the activity rotates
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resetting to 0 makes the new UpdateDataTask below go through the cache check and table
		// pass again instead of posting only the final message.
		loaded = 0;

		// The rest repeats onCreate because setContentView replaces every view, so the listeners,
		// dialog and footer link must be set up again; the about dialog is not set up again here.
		super.onConfigurationChanged(newConfig);

		setTitleFromActivityLabel(R.id.title_text);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.activity_othercharts);
			LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
			layout.setVisibility(View.VISIBLE);
			setupAdView(layout, "YOUR_AD_UNIT_ID");
		} else {
			setContentView(R.layout.activity_othercharts_landscape);
		}

		setupGoogleAnalytics();

		// Display a progress dialog and and update gold data in background
		// thread
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(this, "",
				"Retrieving data. Please wait...", true, true);
		new UpdateDataTask().execute((Void) null);

		TextView title_text = (TextView) findViewById(R.id.footer);
		Pattern newsfeed_pattern = Pattern.compile("Kitco.com");
		Linkify.addLinks(title_text, newsfeed_pattern, "http://www.");
	}

	private void setupGoogleAnalytics() {
		// Starts the tracker in the background; the tracking tasks queued by the listeners below
		// read the tracker field that this task assigns.
		new StartGATrackerTask().execute(this);

		// Add onClickListener to home button
		ImageButton homeButton = (ImageButton) findViewById(R.id.home_btn);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHome(v);
				// The page view is logged on a background task after navigation, keeping the
				// analytics dispatch off the UI thread.
				new TrackPageviewTask().execute("/otherChartsPage/backHomeScreen");
			}
		});

		// Add onClickListener to refresh button
		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRefresh(v);
				new TrackPageviewTask().execute("/otherChartsPage/refresh");
			}
		});

		// Add onClickListener to scrollview
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
		scrollView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs a fixed analytics event; nothing about the tap itself is sent.
				new TrackEventTask().execute((Void[]) null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity if it is destroyed
		// while the fetch is still running.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Wrapped so an analytics failure cannot interrupt teardown; tracker is null if the start
		// task never ran.
		try {
			if (tracker != null) {
				tracker.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClickRefresh(View v) {
		// Resets the run time read by updateData's expiry check, then relaunches with CLEAR_TOP;
		// without SINGLE_TOP an instance already in the task is finished and recreated, so
		// onCreate starts a new load.
		Cache.resetGoldLastRunTime();

		Intent intent = new Intent(this, OtherChartsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Get the latest data and update the cache.
	 */
	private void updateData() {
		// After a completed pass (loaded 100) the check and parse are skipped and only the final
		// message is posted, so the views are redrawn from the cache.
		if (loaded < 100) {
			boolean isUpdate = false;
			// Only an expired timestamp triggers a web fetch; the run time is stamped before
			// downloading, so a failed download still counts as a run at the next check.
			if (Cache.isGoldLastRunTimeExpired(1)) {
				isUpdate = true;
				Cache.setCurrentGoldRunTime();
			}
			updateTable(isUpdate);
			updateCharts(isUpdate);

			// Set even when the download or parse failed, so the handler takes its final branch
			// and updateViews can show the toast.
			loaded = 100;
		}
		handler.sendMessage(Message.obtain());
	}

	private void scrollALittleView() {
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
		scrollView.scrollTo(0, 1);
		scrollView.scrollTo(0, 0);
	}

	/**
	 * table_view_ids lines up index for index with the thirteen cache cells: cell 0 is the market
	 * status, 3 and 4 bid and ask, 5 and 6 low and high.
	 */
	private void updateViews() {
		int[] table_view_label_ids = { R.id.bidask_label, R.id.lowhigh_label,
				R.id.change_label, R.id.monthchange_label, R.id.yearchange_label };
		String[] table_view_label_titles = { "Bid/Ask", "Low/High", "Change",
				"30Days", "1Year" };
		int[] table_view_ids = { R.id.market_status, R.id.market_time,
				R.id.time, R.id.bid, R.id.ask, R.id.low, R.id.high,
				R.id.change, R.id.change_percent, R.id.monthchange,
				R.id.monthchange_percent, R.id.yearchange,
				R.id.yearchange_percent };
		int[] chart_ids = { R.id.chart_3day, R.id.chart_nyspot, R.id.chart_30day,
				R.id.chart_60day, R.id.chart_6month, R.id.chart_1year,
				R.id.chart_5year, R.id.chart_10year };

		Integer isdata_table = 0;
		Integer isdata_charts = 0;
		// The table counts as present if any single cell is non-null; a cache cleared after a
		// failed parse leaves it at 0.
		for (int n = 0; n < 13; n++) {
			if (Cache.gold_table_data[n] != null) {
				isdata_table = 1;
			}
		}

		// The toast appears only after the pass has finished with every cell empty; earlier
		// messages with an empty cache change nothing on screen.
		if (isdata_table == 0 && isdata_charts == 0 && loaded == 100) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(
					this,
					"Unable to connect, please ensure you have internet connection, or try again later.",
					Toast.LENGTH_LONG).show();
		} else {
			if (isdata_table == 1) {
				for (int n = 0; n < 5; n++) {
					TextView tv = (TextView) findViewById(table_view_label_ids[n]);
					tv.setText(table_view_label_titles[n]);
					tv.setTextColor(Color.WHITE);
				}
				for (int n = 0; n < 13; n++) {
					TextView tv = (TextView) findViewById(table_view_ids[n]);
					// Null cells show N/A, so every row is still written.
					if (Cache.gold_table_data[n] != null) {
						tv.setText(Cache.gold_table_data[n]);
					} else {
						tv.setText("N/A");
					}
					tv.setTextColor(Color.WHITE);
				}
				TextView tv = (TextView) findViewById(table_view_ids[0]);
				// The status cell gets one color for the open text written by updateTable and red
				// for anything else.
				if (Cache.gold_table_data[0] == "MARKET IS OPEN") {
					tv.setTextColor(0xFFFFCC33);
				} else {
					tv.setTextColor(Color.RED);
				}
				ImageView iv = (ImageView) findViewById(R.id.gold_price_image);
				iv.setImageResource(R.drawable.goldbar_default_t);
			}
		}
	}

	/**
	 * update the table views with new data. Get only if cache is expired.
	 * 
	 * @param getFromWeb
	 *            : flag to force get new data from weibsite
	 */
	private void updateTable(boolean getFromWeb) {
		if (getFromWeb == true) {
			// Clearing before the download means a failed fetch leaves every cell null, which
			// later leads updateViews to report no connection.
			Cache.clearGoldTableData();

			String webpage = null;
			try {
				// Download the page, retrying once with a longer timeout if
				// nothing came back
				webpage = HelperUtils.downloadHTML("http://www.kitco.com/", 10);
				// The second attempt passes 60 instead of 10; if either call throws, the check
				// below sees whatever webpage already holds.
				if (webpage == null || "".equals(webpage)) {
					webpage = HelperUtils
							.downloadHTML("http://www.kitco.com/", 60);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// On a null or empty page nothing is parsed, the table stays cleared and loaded is not
			// set to 20.
			if (webpage != null && webpage.length() != 0) {
				try {
					// Slices the page between two markers; if either is missing, substring throws
					// and the catch clears the table again.
					Integer start = webpage.indexOf("<!-- LIVE SPOT GOLD -->");
					Integer end = webpage
							.indexOf("<td colspan=\"3\"><a href=\"/charts/livegold.html\" target=\"_blank\">Charts...</a></td>");
					String data = webpage.substring(start, end);

					Integer open = 0;
					Integer close = 0;

					// Any OPEN text between the two markers counts as an open market.
					if (data.contains("OPEN")) {
						Cache.gold_table_data[0] = "MARKET IS OPEN";
					} else {
						Cache.gold_table_data[0] = "MARKET IS CLOSED";
					}

					// Each field is found by a tag searched from a label or from the previous
					// close index, then cut at a fixed offset up to its closing tag; starting from
					// close keeps the fields in page order.
					open = data
							.indexOf(
									"<font size=\"1\" face=\"Verdana, Arial, Helvetica, sans-serif\">",
									data.indexOf("Spot Market"));
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[1] = data.substring(open + 61, close);

					open = data
							.indexOf("<div class=\"market_date\">");
					close = data.indexOf("</div>", open);
					// 25 is the length of the market_date div tag, so the cut starts right after
					// it.
					Cache.gold_table_data[2] = data.substring(open + 25, close);

					// 16 is the length of the Bid/Ask label cell and 20 that of the nowrap cell
					// tag; the bid ends at the dash before its cell closes.
					open = data.indexOf("<td nowrap=\"nowrap\">",
							data.indexOf("<td>Bid/Ask</td>", close) + 16);
					close = data.indexOf("-</td>", open);
					Cache.gold_table_data[3] = data.substring(open + 20, close)
							.trim();

					open = data.indexOf("<td>", close);
					close = data.indexOf("</td>", open);
					Cache.gold_table_data[4] = data.substring(open + 4, close);

					// 17 is the length of the Low/High label cell; low and high are then cut the
					// same way as bid and ask.
					open = data.indexOf("<td>",
							data.indexOf("<td>Low/High</td>", close) + 17);
					close = data.indexOf("-</td>", open);
					Cache.gold_table_data[5] = data.substring(open + 4, close)
							.trim();

					open = data.indexOf("<td>", close);
					close = data.indexOf("</td>", open);
					Cache.gold_table_data[6] = data.substring(open + 4, close);

					// Cells 7 to 12 each come from the next green span cell after the previous
					// close, cut from 44 characters past that tag's start up to the next font
					// close tag.
					open = data.indexOf("<td><span class=\"green\">",
							data.indexOf("Change", close));
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[7] = data.substring(open + 44, close);

					open = data.indexOf("<td><span class=\"green\">", close);
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[8] = data.substring(open + 44, close);

					open = data.indexOf("<td><span class=\"green\">", close);
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[9] = data.substring(open + 44, close);

					open = data.indexOf("<td><span class=\"green\">", close);
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[10] = data.substring(open + 44, close);

					open = data.indexOf("<td><span class=\"green\">", close);
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[11] = data.substring(open + 44, close);

					open = data.indexOf("<td><span class=\"green\">", close);
					close = data.indexOf("</font>", open);
					Cache.gold_table_data[12] = data.substring(open + 44, close);

					// Reached only when all thirteen cells parsed without throwing; the message
					// lets the handler show the table before updateData finishes.
					loaded = 20;
					handler.sendMessage(Message.obtain());
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including the throw on a missing marker, clears cells already
					// filled so no partly parsed table stays in the cache.
					Cache.clearGoldTableData();
				}
			}
		}
	}

	/**
	 * update the chart images with new data. Get only if cache is expired.
	 * 
	 * @param getFromWeb
	 *            : flag to force get new data from weibsite
	 */
	private void updateCharts(boolean getFromWeb) {
		String[] chart_urls = {
				"http://www.kitco.com/images/live/gold.gif",
				"http://www.kitco.com/images/live/nygold.gif",
				"http://www.kitco.com/LFgif/au0030lnb.gif",
				"http://www.kitco.com/LFgif/au0060lnb.gif",
				"http://www.kitco.com/LFgif/au0182nyb.gif",
				"http://www.kitco.com/LFgif/au0365nyb.gif",
				"http://www.kitco.com/LFgif/au1825nyb.gif",
				"http://www.kitco.com/LFgif/au3650nyb.gif"
		};
		// With no download the cache is shown right away through this message; when fetching, the
		// messages from updateTable and updateData do that.
		if (getFromWeb == false) {
			try {
				handler.sendMessage(Message.obtain());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// AsyncTask to update data in background thread.
	public class UpdateDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... nothing) {
			// Runs on AsyncTask's background thread; no onPostExecute is defined, so all UI work
			// goes through handler.
			updateData();
			return null;
		}
	}

	// AsyncTask to track an Google Analytic event in background thread.
	public class TrackEventTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... nothing) {
			// Logs one fixed event and dispatches it; any exception is printed and dropped.
			try {
				tracker.trackEvent("ScrollView", "OnClick",
						"User scroll the view", 0);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// AsyncTask to track an Google Analytic page view in background thread.
	public class TrackPageviewTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... what) {
			try {
				// Only the first argument is used, as the page path; each listener passes its own
				// path.
				tracker.trackPageView(what[0]);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	// AsyncTask to start an Google Analytic tracker in background thread.
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> {
		@Override
		protected Void doInBackground(Activity... what) {
			try {
				// Assigns the shared tracker from this background thread, starts it with this
				// activity as context and logs this page once per start.
				tracker = GoogleAnalyticsTracker.getInstance();

				tracker.start("UA-XXXXXXXX-X", what[0]);
				tracker.trackPageView("/otherChartsPage");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
