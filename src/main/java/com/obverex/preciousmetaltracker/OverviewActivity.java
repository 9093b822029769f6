/*
 * Shows current gold, silver, platinum and palladium prices as an HTML table inside a WebView. On
 * create or configuration change the activity picks a layout, shows a progress dialog and runs
 * UpdateDataTask. updateData then checks Cache to decide whether to fetch again. A fetch loads the
 * remote metals futures page in a hidden collector WebView, whose script hands the page HTML to
 * MyJavaScriptInterface.showHTML, which cuts sixteen values into Cache.overview_table_data. The
 * main-thread handler then reads the shared loaded marker, closes the dialog and calls
 * updateViews, which renders formatHTMLContent into the visible WebView.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obverex.preciousmetaltracker.util.ActivityHelper;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.util.HelperUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class OverviewActivity
	extends DashboardActivity {
	
	/**
	 * Gates only the verbose Log.v and Log.i calls; the Log.e call and the parse-step logs inside
	 * showHTML and updateTable are written whatever its value.
	 */
	static final boolean DEBUG = true;
	
	/**
	 * Assigned on a background thread by StartGATrackerTask and read by the tracking tasks and
	 * onDestroy, so it stays null until that task has run; onDestroy checks for that.
	 */
	private GoogleAnalyticsTracker tracker;
	/**
	 * At most one dialog is kept: each place that shows a new one first dismisses and clears the
	 * old one, and the handler and onDestroy dismiss it as well.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Progress marker shared by the worker thread, the JavaScript bridge thread and the
	 * main-thread handler: 0 means not loaded (set again on configuration change), 20 means cached
	 * data was reused, 100 means updateData finished or the page parse succeeded. updateData does
	 * no work once it is 100.
	 */
	private Integer loaded = 0;
	/**
	 * Held so the anonymous WebViewClient can reach the activity, because inside the client `this`
	 * would mean the client itself.
	 */
	private final DashboardActivity activity = this;

	// Redraw data after worker thread has finished
	private Handler handler = new Handler() {

		// A Handler built with no Looper binds to the thread that constructs the activity, which
		// is the main thread, so this method may touch views; the message carries nothing and only
		// loaded is read.
		@Override
		public void handleMessage(Message msg) {

			if (DEBUG) Log.v("kitco", "handler received message, finding progressbar widget");

			// Below 100 the run either reused cached data (loaded 20: the dialog is filled and
			// dismissed) or loaded is still 0 (the dialog is filled but left open); in both cases
			// the table is redrawn from whatever the cache holds.
			if (loaded < 100) {
				if (DEBUG) Log.v("kitco", "data " + loaded.toString() + "% checked");
				
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.setProgress(100);
				}
				
				if (loaded>=20) {
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog=null;
					}
				}
				
				updateViews();
			} else {
				// At 100 the fetch or parse has reported, so the dialog is closed for good before
				// the redraw.
				if (DEBUG) Log.v("kitco", "100% checked, setting progressbar widget to invisible");
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog=null;
				}
				if (DEBUG) Log.v("kitco", "updating layout to include table and chart data");
				
				updateViews();
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is chosen from screen size, orientation and the ad-free flag, and this choice
		// has to come before any findViewById below.
		super.onCreate(savedInstanceState);

		setTitleFromActivityLabel(R.id.title_text);
		
		// Large portrait screens get the tablet layout and every other portrait screen gets the
		// phone layout; in both, ad-free users get the noad variant and the rest get a visible ad
		// container passed to setupAdView. Landscape on any size gets the landscape layout with no
		// ad set up.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {
					setContentView(R.layout.activity_overview_tablet);

					LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
					adLayout.setVisibility(View.VISIBLE);
					String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
					setupAdView(adLayout, ad_unit_id);
				} else {
					setContentView(R.layout.activity_overview_tablet_noad);
				}
			} else {
				setContentView(R.layout.activity_overview_landscape);
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {
					setContentView(R.layout.activity_overview);

					LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
					adLayout.setVisibility(View.VISIBLE);
					String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
					setupAdView(adLayout, ad_unit_id);
				} else {
					setContentView(R.layout.activity_overview_noad);
				}
			} else {
				setContentView(R.layout.activity_overview_landscape);			}
		}

		{
			// Set title text
			TextView tview = (TextView) findViewById(R.id.overview_title);
			tview.setText("Overview");
		}

		final WebView wview = (WebView) findViewById(R.id.overview_webview);
		
		wview.setBackgroundColor(Color.TRANSPARENT);
		// Pinch zoom is allowed, LOAD_NO_CACHE stops the WebView from reusing cached responses,
		// and the initial scale of 100 starts the page at 1:1.
		wview.getSettings().setSupportZoom(true);
		wview.getSettings().setBuiltInZoomControls(true);
		wview.getSettings().setLoadWithOverviewMode(false);
		wview.getSettings().setUseWideViewPort(true);
		wview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wview.setInitialScale(100);

		// setDisplayZoomControls first exists at Honeycomb, so on older versions the on-screen
		// zoom buttons stay as the platform sets them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wview.getSettings().setDisplayZoomControls(false);
		}

		// hide webview temporarily during loading
		wview.setVisibility(View.INVISIBLE);

		// Intercept metal image link clicks
		wview.setWebViewClient(new WebViewClient() {

			// The four metal images link to these fixed URLs; returning true stops the WebView
			// from navigating and instead passes the matching home-button id to
			// onClickFeatureById. Any other URL returns false and loads in the WebView as usual.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean retVal = false;
				
				if (url.equals("http://www.metal-links.example/app/gold")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_gold);
				} else if (url.equals("http://www.metal-links.example/app/silver")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_silver);
				} else if (url.equals("http://www.metal-links.example/app/platinum")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_platinum);
				} else if (url.equals("http://www.metal-links.example/app/palladium")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_palladium);
				}

				return retVal;
			}
			
			// Both page callbacks only log in debug builds; the page is made visible by
			// updateViews, not here.
			public void onPageFinished(WebView view, String url)    {
				if (DEBUG) Log.i("ON PAGE FINISHED @@@@:", "called");
			}

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				if (DEBUG) Log.i("ON PAGE STARTED @@@@:", "called");
			}

		});
		
		// setupGoogleAnalytics looks up home_btn and refresh_btn, so it must run after
		// setContentView has placed them.
		ActivityHelper.checkShortcutFeatureCompatibility(this);
		setupGoogleAnalytics();
		
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		// Arguments are an empty title, the message, indeterminate true and cancelable true, so
		// the back key can close the dialog while the fetch keeps running in the background.
		progressDialog = ProgressDialog.show(this, "" , "Retrieving data. Please wait...", true, true);
		
		// The dialog is shown first so it covers the wait; doInBackground then runs updateData off
		// the main thread.
		new UpdateDataTask().execute((Void)null);
		
		// Called only in onCreate; onConfigurationChanged rebuilds the rest of this setup but not
		// this.
		setupAboutDialog();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reset before rebuilding so updateData does not skip its work: setContentView below
		// replaces the views, and the new WebView has to be filled again.
		loaded = 0;
		super.onConfigurationChanged(newConfig);
		
		setTitleFromActivityLabel(R.id.title_text);
		
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {
					setContentView(R.layout.activity_overview_tablet);

					LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
					adLayout.setVisibility(View.VISIBLE);
					String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
					setupAdView(adLayout, ad_unit_id);
				} else {
					setContentView(R.layout.activity_overview_tablet_noad);
				}
			} else {
				setContentView(R.layout.activity_overview_landscape);
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {
					setContentView(R.layout.activity_overview);

					LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
					adLayout.setVisibility(View.VISIBLE);
					String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
					setupAdView(adLayout, ad_unit_id);
				} else {
					setContentView(R.layout.activity_overview_noad);
				}
			} else {
				setContentView(R.layout.activity_overview_landscape);			}
		}
		
		{
			// Set title text
			TextView tview = (TextView) findViewById(R.id.overview_title);
			tview.setText("Overview");
		}

		final WebView wview = (WebView) findViewById(R.id.overview_webview);
		wview.setBackgroundColor(Color.TRANSPARENT);
		wview.getSettings().setSupportZoom(true);
		wview.getSettings().setBuiltInZoomControls(true);
		// Unlike onCreate, overview mode is turned on here and no initial scale is set, so the
		// redrawn page can open at a different zoom.
		wview.getSettings().setLoadWithOverviewMode(true);
		wview.getSettings().setUseWideViewPort(true);
		wview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wview.getSettings().setDisplayZoomControls(false);
		}

		// hide webview temporarily during loading
		wview.setVisibility(View.INVISIBLE);

		// Intercept metal image link clicks
		wview.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean retVal = false;
				
				if (url.equals("http://www.metal-links.example/app/gold")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_gold);
				} else if (url.equals("http://www.metal-links.example/app/silver")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_silver);
				} else if (url.equals("http://www.metal-links.example/app/platinum")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_platinum);
				} else if (url.equals("http://www.metal-links.example/app/palladium")) {
					retVal = true;
					activity.onClickFeatureById(R.id.home_btn_palladium);
				}

				return retVal;
			}
			
			public void onPageFinished(WebView view, String url)    {
				if (DEBUG) Log.i("ON PAGE FINISHED @@@@:", "called");
			}

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				if (DEBUG) Log.i("ON PAGE STARTED @@@@:", "called");
			}

		});
		
		ActivityHelper.checkShortcutFeatureCompatibility(this);
		setupGoogleAnalytics();
		
		// A dialog from the previous layout may still be showing if its fetch has not reported
		// yet, so it is closed before the new one is shown.
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		progressDialog = ProgressDialog.show(this, "" , "Retrieving data. Please wait...", true, true);
		
		// Whether this run fetches again or redraws cached data is decided in updateData from the
		// cache expiry check.
		new UpdateDataTask().execute((Void)null);
	}
	
	private void setupGoogleAnalytics() {
		
		// The tracker is started asynchronously, so the tracker field may still be null when the
		// first tracking task runs; those tasks catch and print the resulting exception.
		new StartGATrackerTask().execute(this);
		newTracker = ((PreciousMetalTrackerApp) getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);
		
		ImageButton homeButton = (ImageButton)findViewById(R.id.home_btn);
		// Each button runs its inherited action first and then records a page-view path for
		// analytics.
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickHome(v);
				new TrackPageviewTask().execute("/overviewPage/backHomeScreen");
			}
		});
		
		ImageButton refreshButton = (ImageButton)findViewById(R.id.refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickRefresh(v);
				new TrackPageviewTask().execute("/overviewPage/refresh");
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The dialog is dismissed so it does not outlive the activity's window.
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		
		// tracker may be null if StartGATrackerTask never ran, and stop is wrapped so a failure
		// there cannot break teardown.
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
		// Reset all expired time in cache and relaunch
		Cache.resetOverviewLastRunTime();
		
		// Relaunches this same class with FLAG_ACTIVITY_CLEAR_TOP: since this instance is on top,
		// the platform finishes it and creates a new one, whose onCreate starts a fresh
		// UpdateDataTask after the run time was reset above.
		Intent i = new Intent(this, getClass());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void updateData() {
		// Runs on the AsyncTask worker thread, so it must not touch views directly.
		if (DEBUG) Log.v("kitco",  "created new thread for updateData");

		// Update data only if it hasnt been retrieved already
		if (loaded < 100) {
			try {

				if (DEBUG) Log.v("mycache", "==========> LastRunTime: " + Cache.overview_lastRunTime + " NOW:" + new Timestamp(java.util.Calendar.getInstance().getTimeInMillis()) + " Expired:" + Cache.isOverviewLastRunTimeExpired(3));

				// update cache if it has expired
				boolean update_charts = false;
				// The run time is stamped before the fetch starts rather than after it succeeds,
				// so another run within the expiry window reuses the cache even if this fetch
				// fails.
				if (Cache.isOverviewLastRunTimeExpired(3)) {
					update_charts = true;
					Cache.setCurrentOverviewRunTime();
				}
				
				if (DEBUG) Log.v("kitco",  "updating table");
				// With true, updateTable only posts the collector page load to the main thread and
				// returns at once, so loaded becomes 100 here before the page is parsed; the real
				// completion signal is the message sent from showHTML.
				updateTable(update_charts);
				if (DEBUG) Log.v("kitco",  "charts and tables updated");

				loaded = 100;

			}
			catch(Exception e) {
				// On an exception loaded keeps its previous value, so a later UpdateDataTask still
				// tries again.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Moves the page one pixel down and straight back to the top, which changes the scroll
	 * position without leaving the view scrolled.
	 */
	private void scrollALittleView() {
		final WebView wview = (WebView) findViewById(R.id.overview_webview);
		wview.scrollTo(0, 1);
		wview.scrollTo(0, 0);
	}

	// Redrawing screen after data collection is complete
	@SuppressLint("NewApi") 
	private void updateViews() {
		
		String[] headings = { "Bid/Ask", "Low/High", "Change", "30Days", "1Year" };
		Integer isdata_table = 0;
		Integer isdata_charts = 0;
		
		// A non-null value in any of the first 13 cache slots counts as data.
		for (int n=0; n<13; n++) {
			if (Cache.overview_table_data[n]!=null) {
				isdata_table = 1;
			}
		}
		
		// The page stays hidden only when those slots are all null and loaded is 100; in that case
		// the dialog is dismissed but not cleared, and nothing is drawn.
		if (isdata_table==0 && loaded==100) {
			
			// no data retrieved
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			Log.e("kitco", "no data retrieved");
		} else {
			if (DEBUG) Log.v("kitco", "at least some data was retrieved, continuing to update display");
			// finish updating the layout
			// begin constructing the data that will be loaded into the webview

			String table_html = formatHTMLContent(Cache.overview_table_data, Cache.overview_table_data, "OVERVIEW");
			
			try {
				final WebView wview = (WebView) findViewById(R.id.overview_webview);
				// The HTML is loaded with a null base URL as UTF-8 text, replacing whatever the
				// WebView showed before.
				wview.loadDataWithBaseURL(null, table_html, "text/html", "utf-8", null);

				float density = getResources().getDisplayMetrics().density;
				
				// Text is enlarged only on very dense screens: density 3.0 gives 125, 3.5 gives
				// (int)(100*0.5/3)+125 = 16+125 = 141, and 4.0 gives 33+125 = 158. Below 3.0 the
				// zoom is not set.
				if (density >= 3.0) {
					int textZoom = (int)(100*((density-3.0)/3.0))+125;
					wview.getSettings().setTextZoom(textZoom);
				}
				
				//set webview to visible to avoid image popping in
				wview.setVisibility(View.VISIBLE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}

	/**
	 * Builds a full HTML document: a head with viewport and no-cache metas and a black body, then
	 * one outer table whose four rows each hold a metal's data card on the left and its linked
	 * image on the right.
	 */
	private String formatHTMLContent(String[] overview_table_data, String[] silver_charts_url, String feature) {

		StringBuffer html = new StringBuffer();

		double deviceScale = 1.0;
		
		// deviceScale is written into the viewport's initial-scale, so the page asks for 1:1
		// scaling at device width.
		String webpage = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
		"<meta name=\"viewport\" content=\"user-scalable=yes, width=device-width, height=device-height, initial-scale=" + deviceScale + "\" />" +
		"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />"+
		"<meta http-equiv=\"cache-control\" content=\"no-cache\" />" +
		"<meta http-equiv=\"expires\" content=\"0\" />"+
		"<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />" +
		"<meta http-equiv=\"pragma\" content=\"no-cache\" />" +
		"<STYLE type=\"text/css\">body {background-color: #000000; color: #ffffff} a {text-decoration:none}</STYLE></head>"+
		"<body link=\"#2ECCFA\">";

		html.append(webpage);

		// Metal k uses slots 4k to 4k+3 for price, change, change percent and time (gold 0–3,
		// silver 4–7, platinum 8–11, palladium 12–15). These values come from remote page text, so
		// they are HTML-escaped; timestamps stay raw here because completeTimestamp must parse
		// them first.
		String gold_price            = escapeHtml(overview_table_data[ 0]);
		String gold_change_value     = escapeHtml(overview_table_data[ 1]);
		String gold_change_percent   = escapeHtml(overview_table_data[ 2]);
		String gold_last_update_timestamp = overview_table_data[ 3];

		String silver_price            = escapeHtml(overview_table_data[ 4]);
		String silver_change_value     = escapeHtml(overview_table_data[ 5]);
		String silver_change_percent   = escapeHtml(overview_table_data[ 6]);
		String silver_last_update_timestamp = overview_table_data[ 7];

		String platinum_price            = escapeHtml(overview_table_data[ 8]);
		String platinum_change_value     = escapeHtml(overview_table_data[ 9]);
		String platinum_change_percent   = escapeHtml(overview_table_data[10]);
		String platinum_last_update_timestamp = overview_table_data[11];

		String palladium_price            = escapeHtml(overview_table_data[12]);
		String palladium_change_value     = escapeHtml(overview_table_data[13]);
		String palladium_change_percent   = escapeHtml(overview_table_data[14]);
		String palladium_last_update_timestamp = overview_table_data[15];
		
		// Colouring runs after escaping, so the span markup it adds is not itself escaped.
		gold_change_value = colorizeChange(gold_change_value);
		gold_change_percent = colorizeChange(gold_change_percent);
		
		silver_change_value = colorizeChange(silver_change_value);
		silver_change_percent = colorizeChange(silver_change_percent);
		
		platinum_change_value = colorizeChange(platinum_change_value);
		platinum_change_percent = colorizeChange(platinum_change_percent);
		
		palladium_change_value = colorizeChange(palladium_change_value);
		palladium_change_percent = colorizeChange(palladium_change_percent);

		// A null timestamp becomes an empty cell; otherwise it is expanded to a date and escaped.
		if (gold_last_update_timestamp!=null) {
			gold_last_update_timestamp = escapeHtml(completeTimestamp(gold_last_update_timestamp));
		} else {
			gold_last_update_timestamp = "";
		}
		if (silver_last_update_timestamp!=null) {
			silver_last_update_timestamp = escapeHtml(completeTimestamp(silver_last_update_timestamp));
		} else {
			silver_last_update_timestamp = "";
		}
		if (platinum_last_update_timestamp!=null) {
			platinum_last_update_timestamp = escapeHtml(completeTimestamp(platinum_last_update_timestamp));
		} else {
			platinum_last_update_timestamp = "";
		}
		if (palladium_last_update_timestamp!=null) {
			palladium_last_update_timestamp = escapeHtml(completeTimestamp(palladium_last_update_timestamp));
		} else {
			palladium_last_update_timestamp = "";
		}

		// Calculate widths based on screen width
        Display display = getWindowManager().getDefaultDisplay();
        //get the phone screen width
        int screenWidth = display.getWidth();

        // The outer table takes 60% and each card 35% of the display width; for a 1080-pixel
        // screen that is 648 and 378.
        int swidth = (int)(screenWidth*0.60);
        int infow = (int)(screenWidth*0.35);
        int gw;
        int sw;
        int ptw;
        int pdw;

        int def_ref_dimension = 378;
        int def_ref_dimension_pixels = 300;
        
        // Cards at or above 378 pixels are rescaled: 1080 wide gives infow 378, so 300*0+300 =
        // 300; 1440 wide gives infow 504, so 300*(126/378)+300 = 400. A 720-wide screen gives 252
        // and is left as is.
        if (infow >= def_ref_dimension) {
        	infow = ((int)(def_ref_dimension_pixels * ((infow - (double)def_ref_dimension) / (double)def_ref_dimension))) + def_ref_dimension_pixels;
        }
        
    	// All four cards share one width, so the card columns line up.
    	gw = infow;
        sw = infow;
        ptw = infow;
        pdw = infow;
        
		// Image urls for gold, silver, platinum, palladium to link each image
		String goldimgurl = "<a href=\"http://www.metal-links.example/app/gold\"><img border=\"0\" src=\"file:///android_res/drawable/gold_overview.png\" /></a>";
		String silverimgurl = "<a href=\"http://www.metal-links.example/app/silver\"><img border=\"0\" src=\"file:///android_res/drawable/silver_overview.png\" /></a>";
		String platinumimgurl = "<a href=\"http://www.metal-links.example/app/platinum\"><img border=\"0\" src=\"file:///android_res/drawable/platinum_overview.png\" /></a>";
		String palladiumimgurl = "<a href=\"http://www.metal-links.example/app/palladium\"><img border=\"0\" src=\"file:///android_res/drawable/palladium_overview.png\" /></a>";
		
		// The outer table is swidth pixels wide and centred by auto side margins; each row's first
		// cell holds an inner card table of the cached values.
		String data = "<p align=\"center\" valign=\"center\"><table style=\"width:"+swidth+"px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"5\" cellspacing=\"5\">"+
				"<tbody>";

		data = data + "<tr>";
		data = data + "<td alignt=\"right\" style=\"width:60%;\">"+
				"<table bgcolor=\"#2E2E2E\" style=\"width:"+gw+"px; height:1%; text-align: center; margin-left: auto; margin-right: 0px;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">"+
				"<tbody>"+
				"<tr>"+
				"<td style=\"font-size: 175%; text-align: center; vertical-align: center;\"colspan=\"3\" rowspan=\"1\">Gold"+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"+gold_last_update_timestamp+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left; vertical-align: middle;\">Price"+
				"</td>"+
				"<td style=\"font-size: 175%; font-weight: 900; text-align: right; vertical-align: bottom;\">"+gold_price+
				"</td>"+
				"<td style=\"font-size: 100%; text-align: right; vertical-align: center;\">USD/oz."+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left;\">Change"+
				"</td>"+
				"<td style=\"text-align: right;\">"+gold_change_value+
				"</td>"+
				"<td style=\"text-align: right;\">"+gold_change_percent+
				"</td>"+
				"</tr>"+
				"</tbody>"+
				"</table>"+
				"</td>"+
				"<td style=\"text-align: left; vertical-align: center; width: 40%;\">"+goldimgurl+"</td>"+
		"</tr>";
		data = data + "<tr>";
		// The silver card matches the gold one, except its price cell begins with a "0,0" span
		// coloured #2E2E2E like the card background, so it takes up width without being visible.
		data = data + "<td alignt=\"right\" style=\"width:60%;\">"+
				"<table bgcolor=\"#2E2E2E\" style=\"width:"+sw+"px; height:1%; text-align: center; margin-left: auto; margin-right: 0px;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">"+
				"<tbody>"+
				"<tr>"+
				"<td style=\"font-size: 175%; text-align: center; vertical-align: center;\"colspan=\"3\" rowspan=\"1\">Silver"+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"+silver_last_update_timestamp+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left; vertical-align: middle;\">Price"+
				"</td>"+
				"<td style=\"font-size: 175%; font-weight: 800; text-align: right; vertical-align: bottom;\"><span style=\"color:#2E2E2E\">0,0</span>"+silver_price+
				"</td>"+
				"<td style=\"font-size: 100%; text-align: right; vertical-align: center;\">USD/oz."+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left;\">Change"+
				"</td>"+
				"<td style=\"text-align: right;\">"+silver_change_value+
				"</td>"+
				"<td style=\"text-align: right;\">"+silver_change_percent+
				"</td>"+
				"</tr>"+
				"</tbody>"+
				"</table>"+
				"</td>"+
				"<td style=\"text-align: left; vertical-align: center; width: 40%;\">"+silverimgurl+"</td>"+
				"</tr>";
		data = data + "<tr>";
		data = data + "<td alignt=\"right\" style=\"width:60%;\">"+
				"<table bgcolor=\"#2E2E2E\" style=\"width:"+ptw+"px; height:1%; text-align: center; margin-left: auto; margin-right: 0px;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">"+
				"<tbody>"+
				"<tr>"+
				"<td style=\"font-size: 175%; text-align: center; vertical-align: center;\"colspan=\"3\" rowspan=\"1\">Platinum"+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"+platinum_last_update_timestamp+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left; vertical-align: middle;\">Price"+
				"</td>"+
				"<td style=\"font-size: 175%; font-weight: bold; text-align: right; vertical-align: bottom;\">"+platinum_price+
				"</td>"+
				"<td style=\"font-size: 100%; text-align: right; vertical-align: center;\">USD/oz."+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left;\">Change"+
				"</td>"+
				"<td style=\"text-align: right;\">"+platinum_change_value+
				"</td>"+
				"<td style=\"text-align: right;\">"+platinum_change_percent+
				"</td>"+
				"</tr>"+
				"</tbody>"+
				"</table>"+
				"</td>"+
				"<td style=\"text-align: left; vertical-align: center; width: 40%;\">"+platinumimgurl+"</td>"+
				"</tr>";
		data = data + "<tr>";
		// The palladium card works the same way, with a hidden "0," span in the background colour
		// ahead of the price.
		data = data + "<td alignt=\"right\" style=\"width:60%;\">"+
				"<table bgcolor=\"#2E2E2E\" style=\"width:"+pdw+"px; height:1%; text-align: center; margin-left: auto; margin-right: 0px;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">"+
				"<tbody>"+
				"<tr>"+
				"<td style=\"font-size: 175%; text-align: center; vertical-align: center;\"colspan=\"3\" rowspan=\"1\">Palladium"+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"+palladium_last_update_timestamp+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left; vertical-align: middle;\">Price"+
				"</td>"+
				"<td style=\"font-size: 175%; font-weight: bold; text-align: right; vertical-align: bottom;\"><span style=\"color:#2E2E2E\">0,</span>"+palladium_price+
				"</td>"+
				"<td style=\"font-size: 100%; text-align: right; vertical-align: center;\">USD/oz."+
				"</td>"+
				"</tr>"+
				"<tr>"+
				"<td style=\"text-align: left;\">Change"+
				"</td>"+
				"<td style=\"text-align: right;\">"+palladium_change_value+
				"</td>"+
				"<td style=\"text-align: right;\">"+palladium_change_percent+
				"</td>"+
				"</tr>"+
				"</tbody>"+
				"</table>"+
				"</td>"+
				"<td style=\"text-align: left; vertical-align: center; width: 40%;\">"+palladiumimgurl+"</td>"+
		"</tr>";

		html.append(data);

		// The outer tbody, table and paragraph are closed after all four rows, and trim removes
		// any outer whitespace from the result.
		html.append("</tbody></table></p></body></html>");

		return html.toString().trim();
	}
	
	/**
	 * TextUtils.htmlEncode escapes <, >, &, and both quote marks; null passes through unchanged,
	 * so callers can still test for it.
	 */
	private String escapeHtml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Turns a raw update value into a displayed New York date. A value with "/" becomes today's
	 * New York date with no time; a value with ":" but no "/" keeps its hour and minute on today's
	 * date. Anything else is returned unchanged, e.g. "n/a" → date only, "13:10:10" → time,
	 * "closed" → "closed".
	 */
	private String completeTimestamp(String last_update_timestamp_in_et) {
		boolean showTime = false;
		if (last_update_timestamp_in_et.contains("/")) {
			showTime = false;
		} else {
			if (last_update_timestamp_in_et.contains(":")) {
				showTime = true;
			} else {
				return last_update_timestamp_in_et;
			}
		}
		
		// The calendar starts at the current instant in New York, so only the hour, minute and
		// second are taken from the input.
		TimeZone ettz = TimeZone.getTimeZone("America/New_York");
		Calendar etc = Calendar.getInstance(ettz);

		SimpleDateFormat dFormat = null;
		if (showTime) {
			// Parse the hour and minute of the given time
			StringTokenizer tokenize = new StringTokenizer(last_update_timestamp_in_et, " ");
			String time = tokenize.nextToken();
			StringTokenizer tokenize2 = new StringTokenizer(time, ":");

			int hour = Integer.parseInt(tokenize2.nextToken());
			int min = Integer.parseInt(tokenize2.nextToken());
			int sec = 0;

			etc.set(Calendar.HOUR_OF_DAY, hour);
			etc.set(Calendar.MINUTE, min);
			etc.set(Calendar.SECOND, sec);
			
			// The formatter uses the device's default locale for month names and is moved to the
			// New York zone below, so it prints the calendar's New York fields.
			dFormat = new SimpleDateFormat("MMM d yyyy HH:mm:ss");			
		} else {
			dFormat = new SimpleDateFormat("MMM d yyyy");
		}

		dFormat.setTimeZone(ettz);

		// Make sure that Saturday and Sunday have correct time
		int dayOfWeek = etc.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek==Calendar.SATURDAY) {
			etc.add(Calendar.DAY_OF_YEAR, -1);
		} else if (dayOfWeek==Calendar.SUNDAY) {
			// Before 6pm on Sunday, show Friday's date
			if (etc.get(Calendar.HOUR_OF_DAY)<18) {
				etc.add(Calendar.DAY_OF_YEAR, -2);
			}
		}
		if (showTime) {
			last_update_timestamp_in_et = dFormat.format(etc.getTime()) + " NY Time";
		} else {
			last_update_timestamp_in_et = dFormat.format(etc.getTime());
		}
		return last_update_timestamp_in_et;
	}
	
	/**
	 * Wraps a change in a lime span when it starts with "+", is a non-negative number, or is a
	 * non-negative percentage, and in a red span when it starts with "-". Null, empty and
	 * non-numeric text such as "unch" come back unchanged, since the NumberFormatException is
	 * swallowed.
	 */
	private String colorizeChange(String change_value) {
		try {
			if (change_value!=null && !"".equals(change_value)) {
				if (change_value.startsWith("+")) {
					change_value = "<span style=\"color:lime\" >" + change_value + "</span>";
				} else if (change_value.startsWith("-")) {
					change_value = "<span style=\"color:red\" >" + change_value + "</span>";
				} else if (change_value.endsWith("%")) {
					// A percent with no sign is parsed without its "%": "0.15%" parses to 0.15,
					// which is ≥ 0, so it turns lime.
					if (Double.valueOf(change_value.substring(0, change_value.length()-1))>= 0 ) {
						change_value = "<span style=\"color:lime\" >" + change_value + "</span>";
					}
				} else {
					if (Double.valueOf(change_value)>=0 ) {
						change_value = "<span style=\"color:lime\" >" + change_value + "</span>";
					}
				}
			}
		} catch (NumberFormatException e) {
		}
		
		return change_value;
	}

	/**
	 * With true it clears the cached table and starts the collector page load, leaving the parse
	 * and the handler message to showHTML; with false it reports cached data straight to the
	 * handler.
	 */
	private void updateTable(boolean retrieve_new_data) throws Exception {

		if (retrieve_new_data) {

			Cache.clearOverviewTableData();
			
			Log.v("bloomberg", "grabbing webpage from bloomberg.com/markets/commodities/futures/metals");

			// Read the whole webpage & store in html
	        runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {

					final WebView wview_collector = (WebView) findViewById(R.id.overview_webview_collector);

					// enable JavaScript
					wview_collector.getSettings().setJavaScriptEnabled(true);
					// The user agent is taken from HelperUtils.randomUserAgent, and images are
					// both blocked and not loaded, so the collector does not download them.
					wview_collector.getSettings().setUserAgentString(HelperUtils.randomUserAgent());
					wview_collector.getSettings().setBlockNetworkImage(true);
					wview_collector.getSettings().setLoadsImagesAutomatically(false);

					// bind JavaScript interface that receives the page HTML
					final MyJavaScriptInterface myJsInterface = new MyJavaScriptInterface(wview_collector.getContext());
					// The object is exposed to page scripts as window.HtmlViewer; only methods
					// marked @JavascriptInterface can be called from JavaScript on newer platform
					// versions.
					wview_collector.addJavascriptInterface(
							myJsInterface,
							"HtmlViewer");

					wview_collector.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url)    {
						    // When the page finishes, a script passes the whole html element's
						    // markup to showHTML; evaluateJavascript exists only from KitKat on,
						    // so older versions run the same script through a javascript: URL.
						    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					            wview_collector.loadUrl("javascript:window.HtmlViewer.showHTML" +
					        		    "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					        } else {
					        	wview_collector.evaluateJavascript("javascript:window.HtmlViewer.showHTML" +
					        		    "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", null);
					        }
						}
						});
					// Fixed request headers are sent with the page load alongside the user agent
					// set above.
					Map<String, String> extraHeaders = new HashMap<String, String>();
		        	extraHeaders.put("Accept", "text/HTML");
		        	extraHeaders.put("Accept-Encoding", "gzip, deflate, br");
		        	extraHeaders.put("Accept-Language", "en-US");
		        	extraHeaders.put("Connection", "close");
		        	extraHeaders.put("Dnt", "1");
		        	extraHeaders.put("Host", "www.bloomberg.com");
		        	extraHeaders.put("Referer", "https://www.google.com");
		        	wview_collector.loadUrl("https://www.bloomberg.com/markets/commodities/futures/metals", extraHeaders);
	        	}
	        });
		} else {
			
			// Cache is still fresh: loaded is set to 20 and the handler redraws from the cached
			// table without fetching.
			loaded = 20;
			handler.sendMessage(Message.obtain());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Receives the collector page's HTML and cuts the metal values out of it into
	 * Cache.overview_table_data.
	 */
	class MyJavaScriptInterface {
		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Called on the WebView's JavaScript bridge thread, not the main thread, so it only writes
		 * the cache and posts to the handler instead of touching views.
		 */
		@JavascriptInterface
		public void showHTML(String html) {

			try {
				String webpage = html;

				Log.v("kitco",  "finding location of table start and end on webpage");
				
				// The parse is limited to the block between the Gold heading and the Industrial
				// Metals heading. If either heading is missing, indexOf returns -1, substring
				// throws, and the catch clears the table and lets the handler close the dialog.
				Integer start  
				   = webpage.indexOf  ("<h2 class=\"table-container__title\">Gold</h2>");
				Integer end  
				   = webpage.indexOf  ("<h2 class=\"table-container__title\">Industrial Metals</h2>");				

				String data  = webpage.substring(start,end);
				// Tabs and newlines are removed so the long single-line tag strings below still
				// match when the page splits a tag across lines.
				data = data.replaceAll("\t","");
				data = data.replaceAll("\n","");
				
				String tempfrom = "";
				String tempto = "";
				Integer i = 0;
				Integer o = 0;

				Log.v("bloomberg",  "getting Gold Price");
			    //(1)<td class="data-table-row-cell" data-type="value" aria-label="value"><span class="data-table-row-cell__value">1,130.09</span></td> - Price
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"plain-text\" aria-label=\"plain-text\"><span class=\"data-table-row-cell__value\">USD/t oz.</span></td>";
			    tempto = "";
				i  = data.indexOf  (tempfrom,data.indexOf("Gold Spot")) + 140;
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"value\" aria-label=\"value\"><span class=\"data-table-row-cell__value\">";
			    i = data.indexOf(tempfrom,i);
				o  = data.indexOf  ("</span></td>",i);
				Cache.overview_table_data[ 0]   = data.substring(i+110,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[ 0]);
				
				Log.v("bloomberg",  "getting Gold Price Change Value");
				// (2) Price Change Value, in the cell following the price
				tempfrom = "<td class=\"data-table-row-cell data-table-row-cell__next-value";
				// Each search starts from o, the end of the previous field, so every field is
				// taken from the same row, in order, after the one before it.
				i = data.indexOf  (tempfrom,o) + 0;
				tempfrom = "<span class=\"data-table-row-cell__value\">";
				i = data.indexOf  (tempfrom,i) + 0;
				o  = data.indexOf  ("</span></td>",i);
				String goldchangevalue   = data.substring(i+41,o).trim();
				Cache.overview_table_data[ 1] = goldchangevalue;
				Log.v("bloomberg",  Cache.overview_table_data[1]);
				
				Log.v("bloomberg",  "getting Gold Price Change %");
		        //(3)<td class="data-table-row-cell hide-on-mobile" data-type="plain-text" aria-label="plain-text"><span class="data-table-row-cell__value">+0.15%</span></td> - Price Change %
				tempfrom  = "<td class=\"data-table-row-cell hide-on-mobile\"";
			    tempto = "</span></td>";
				i  = data.indexOf  (tempfrom,o) + 0;
				o  = data.indexOf  (tempto,i);
				// The percent cell's data-type may be "better" or "worse", with a different prefix
				// length; each known prefix is cut by its own fixed offset, and any other prefix
				// keeps the raw cell markup.
				String goldchangepct   = data.substring(i,o).trim();
				if (goldchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"better\" aria-label=\"better\">")) {
					goldchangepct   = data.substring(i+127,o).trim();
				} else if (goldchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"worse\" aria-label=\"worse\">")) {
					goldchangepct   = data.substring(i+125,o).trim();
				}
				Cache.overview_table_data[ 2]    = goldchangepct;
				Log.v("bloomberg",  Cache.overview_table_data[ 2]);
				
				Log.v("bloomberg",  "getting Gold Time in ET");
				//(4)<td class="data-table-row-cell hide-on-mobile" data-type="time" aria-label="time"><span class="data-table-row-cell__value">13:10:10</span></td> - Time in ET
				tempfrom = "<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"time\"";
				tempto = "</span></td>";
				i = data.indexOf  (tempfrom,o) + 0;
				o = data.indexOf  (tempto,i);
				Log.v("bloomberg",  "i=" + i + " o=" + o);
				// The time text is read from a fixed offset past the time cell's start;
				// completeTimestamp later reads the hour and minute from it.
				Cache.overview_table_data[ 3]      = data.substring(i+123,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[3]);

				Log.v("bloomberg",  "getting Silver Price");
			    //(1)<td class="data-table-row-cell" data-type="value" aria-label="value"><span class="data-table-row-cell__value">1,130.09</span></td> - Price
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"plain-text\" aria-label=\"plain-text\"><span class=\"data-table-row-cell__value\">USD/t oz.</span></td>";
			    tempto = "";
				// The silver label is searched from the end of gold's time cell, so it cannot
				// match text in an earlier row.
				i  = data.indexOf  (tempfrom,data.indexOf("Silver Spot",o)) + 140;
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"value\" aria-label=\"value\"><span class=\"data-table-row-cell__value\">";
			    i = data.indexOf(tempfrom,i);
				o  = data.indexOf  ("</span></td>",i);
				Cache.overview_table_data[ 4]   = data.substring(i+110,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[ 4]);
				
				Log.v("bloomberg",  "getting Silver Change Value");
				// (2) Price Change Value, in the cell following the price
				tempfrom = "<td class=\"data-table-row-cell data-table-row-cell__next-value";
				i = data.indexOf  (tempfrom,o) + 0;
				tempfrom = "<span class=\"data-table-row-cell__value\">";
				i = data.indexOf  (tempfrom,i) + 0;
				o  = data.indexOf  ("</span></td>",i);
				String silverchangevalue   = data.substring(i+41,o).trim();
				Cache.overview_table_data[ 5] = silverchangevalue;
				Log.v("bloomberg",  Cache.overview_table_data[5]);
				
				Log.v("bloomberg",  "getting Silver Change %");
		        //(3)<td class="data-table-row-cell hide-on-mobile" data-type="plain-text" aria-label="plain-text"><span class="data-table-row-cell__value">+0.15%</span></td> - Price Change %
				tempfrom  = "<td class=\"data-table-row-cell hide-on-mobile\"";
			    tempto = "</span></td>";
				i  = data.indexOf  (tempfrom,o) + 0;
				o  = data.indexOf  (tempto,i);
				String brentchangepct   = data.substring(i,o).trim();
				if (brentchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"better\" aria-label=\"better\">")) {
					brentchangepct   = data.substring(i+127,o).trim();
				} else if (brentchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"worse\" aria-label=\"worse\">")) {
					brentchangepct   = data.substring(i+125,o).trim();
				}
				Cache.overview_table_data[ 6]    = brentchangepct;
				Log.v("bloomberg",  Cache.overview_table_data[ 6]);
				
				Log.v("bloomberg",  "getting Silver Time in ET");
				//(4)<td class="data-table-row-cell hide-on-mobile" data-type="time" aria-label="time"><span class="data-table-row-cell__value">13:10:10</span></td> - Time in ET
				tempfrom = "<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"time\"";
				tempto = "</span></td>";
				i = data.indexOf  (tempfrom,o) + 0;
				o = data.indexOf  (tempto,i);
				Cache.overview_table_data[ 7]      = data.substring(i+123,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[7]);
				
				Log.v("bloomberg",  "getting Platinum Price");
			    //(1)<td class="data-table-row-cell" data-type="value" aria-label="value"><span class="data-table-row-cell__value">1,130.09</span></td> - Price
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"plain-text\" aria-label=\"plain-text\"><span class=\"data-table-row-cell__value\">USD/t oz.</span></td>";
			    tempto = "";
				// The platinum label is searched from 61 characters past the "Other Precious
				// Metals" subheading that follows silver, and the price then follows the same
				// steps as gold.
				i  = data.indexOf  (tempfrom,data.indexOf("Platinum Spot",data.indexOf("<h3 class=\"table-container__title\">Other Precious Metals</h3>",o)+61)) + 140;
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"value\" aria-label=\"value\"><span class=\"data-table-row-cell__value\">";
			    i = data.indexOf(tempfrom,i);
				o  = data.indexOf  ("</span></td>",i);
				Cache.overview_table_data[ 8]   = data.substring(i+110,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[ 8]);
				
				Log.v("bloomberg",  "getting Platinum Change Value");
				// (2) Price Change Value, in the cell following the price
				tempfrom = "<td class=\"data-table-row-cell data-table-row-cell__next-value";
				i = data.indexOf  (tempfrom,o) + 0;
				tempfrom = "<span class=\"data-table-row-cell__value\">";
				i = data.indexOf  (tempfrom,i) + 0;
				o  = data.indexOf  ("</span></td>",i);
				String platinumchangevalue   = data.substring(i+41,o).trim();
				Log.v("bloomberg",  "Platinum Change Value RAW: " + platinumchangevalue);
				Cache.overview_table_data[ 9] = platinumchangevalue;
				Log.v("bloomberg",  Cache.overview_table_data[9]);
				
				Log.v("bloomberg",  "getting Platinum Change %");
		        //(3)<td class="data-table-row-cell hide-on-mobile" data-type="plain-text" aria-label="plain-text"><span class="data-table-row-cell__value">+0.15%</span></td> - Price Change %
				tempfrom  = "<td class=\"data-table-row-cell hide-on-mobile\"";
			    tempto = "</span></td>";
				i  = data.indexOf  (tempfrom,o) + 0;
				o  = data.indexOf  (tempto,i);
				String platinumchangepct   = data.substring(i,o).trim();
				if (platinumchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"better\" aria-label=\"better\">")) {
					platinumchangepct   = data.substring(i+127,o).trim();
				} else if (platinumchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"worse\" aria-label=\"worse\">")) {
					platinumchangepct   = data.substring(i+125,o).trim();
				}
				Cache.overview_table_data[10]    = platinumchangepct;
				Log.v("bloomberg",  Cache.overview_table_data[10]);
				
				Log.v("bloomberg",  "getting Platinum Time in ET");
				//(4)<td class="data-table-row-cell hide-on-mobile" data-type="time" aria-label="time"><span class="data-table-row-cell__value">13:10:10</span></td> - Time in ET
				tempfrom = "<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"time\"";
				tempto = "</span></td>";
				i = data.indexOf  (tempfrom,o) + 0;
				o = data.indexOf  (tempto,i);
				Cache.overview_table_data[11]      = data.substring(i+123,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[11]);
			
				
				Log.v("bloomberg",  "getting Palladium Price");
			    //(1)<td class="data-table-row-cell" data-type="value" aria-label="value"><span class="data-table-row-cell__value">1,130.09</span></td> - Price
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"plain-text\" aria-label=\"plain-text\"><span class=\"data-table-row-cell__value\">USD/t oz.</span></td>";
			    tempto = "";
				// Palladium is searched from the end of platinum's time cell, which fixes the
				// order the page rows must appear in.
				i  = data.indexOf  (tempfrom,data.indexOf("Palladium Spot",o)) + 140;
				tempfrom  = "<td class=\"data-table-row-cell\" data-type=\"value\" aria-label=\"value\"><span class=\"data-table-row-cell__value\">";
			    i = data.indexOf(tempfrom,i);
				o  = data.indexOf  ("</span></td>",i);
				Cache.overview_table_data[12]   = data.substring(i+110,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[12]);
				
				Log.v("bloomberg",  "getting Palladium Change Value");
				// (2) Price Change Value, in the cell following the price
				tempfrom = "<td class=\"data-table-row-cell data-table-row-cell__next-value";
				i = data.indexOf  (tempfrom,o) + 0;
				tempfrom = "<span class=\"data-table-row-cell__value\">";
				i = data.indexOf  (tempfrom,i) + 0;
				o  = data.indexOf  ("</span></td>",i);
				String palladiumchangevalue   = data.substring(i+41,o).trim();
				Log.v("bloomberg",  "Palladium Change Value RAW: " + palladiumchangevalue);
				Cache.overview_table_data[13] = palladiumchangevalue;
				Log.v("bloomberg",  Cache.overview_table_data[13]);
				
				Log.v("bloomberg",  "getting Palladium Change %");
		        //(3)<td class="data-table-row-cell hide-on-mobile" data-type="plain-text" aria-label="plain-text"><span class="data-table-row-cell__value">+0.15%</span></td> - Price Change %
				tempfrom  = "<td class=\"data-table-row-cell hide-on-mobile\"";
			    tempto = "</span></td>";
				i  = data.indexOf  (tempfrom,o) + 0;
				o  = data.indexOf  (tempto,i);
				String palladiumchangepct   = data.substring(i,o).trim();
				if (palladiumchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"better\" aria-label=\"better\">")) {
					palladiumchangepct   = data.substring(i+127,o).trim();
				} else if (palladiumchangepct.startsWith("<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"worse\" aria-label=\"worse\">")) {
					palladiumchangepct   = data.substring(i+125,o).trim();
				}
				Cache.overview_table_data[14]    = palladiumchangepct;
				Log.v("bloomberg",  Cache.overview_table_data[14]);
				
				Log.v("bloomberg",  "getting Palladium Time in ET");
				//(4)<td class="data-table-row-cell hide-on-mobile" data-type="time" aria-label="time"><span class="data-table-row-cell__value">13:10:10</span></td> - Time in ET
				tempfrom = "<td class=\"data-table-row-cell hide-on-mobile\" data-type=\"time\"";
				tempto = "</span></td>";
				i = data.indexOf  (tempfrom,o) + 0;
				o = data.indexOf  (tempto,i);
				Cache.overview_table_data[15]      = data.substring(i+123,o).trim();
				Log.v("bloomberg",  Cache.overview_table_data[15]);

				// Success: all sixteen slots are filled, so loaded is set to 100 and the handler
				// closes the dialog and draws the table.
				loaded = 100;
				handler.sendMessage(Message.obtain());

			}
			catch(Exception e) {
				// Any failure, such as a substring with a bad index, empties the cached table and
				// still posts to the handler, so the dialog is closed and updateViews finds no
				// data.
				e.printStackTrace();
				Cache.clearOverviewTableData();
				handler.sendMessage(Message.obtain());
			}
		}
	}

	/**
	 * Runs updateData on a background thread; the redraw comes later through the handler, not
	 * through onPostExecute.
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... nothing) {

			updateData();
			
			return null;
		}
	}
	
	/**
	 * Sends a fixed scroll event and dispatches it at once; exceptions, including a null tracker,
	 * are printed and dropped.
	 */
	public class TrackEventTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... nothing) {

			try {
				tracker.trackEvent("ScrollView", "OnClick", "User scroll the view", 0); // Send data to Google Analytics.

				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * Records what[0] as a page-view path and dispatches it at once; only the first argument is
	 * used, and it always returns an empty string.
	 */
	public class TrackPageviewTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... what) {
			try {
				tracker.trackPageView(what[0]);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
	}
	
	/**
	 * Gets the shared GoogleAnalyticsTracker instance and starts it with the account id and
	 * what[0] as the context, then stores it in the activity's tracker field for the other tasks.
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> {

		@Override
		protected Void doInBackground(Activity... what) {

			try {
				tracker = GoogleAnalyticsTracker.getInstance();
			    tracker.start("UA-XXXXXXXX-X", what[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
}
