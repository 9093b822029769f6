/*
 * Shows platinum prices: it scrapes a quote table from a market web page, renders it with price
 * charts as generated HTML in a WebView, and offers refresh and home buttons. onCreate, and
 * onConfigurationChanged on a rotation or size change, pick a layout for screen size, orientation
 * and ad-free state, set up the WebView and start UpdateDataTask. That task runs updateData in the
 * background, which refills the shared Cache.platinum_table_data array through updateTable when
 * the cache has expired. It then signals the main-thread handler, which calls updateViews to build
 * the HTML page. The loaded field tells the handler which stage the load has reached.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.preciousmetaltracker.util.ActivityHelper;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.util.HelperUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Random;
import java.util.regex.Pattern;

public class PlatinumPricesActivity extends DashboardActivity {

	static final boolean DEBUG = false;

	/**
	 * Legacy analytics tracker; it is assigned by StartGATrackerTask on a background thread, so it
	 * can still be null when a pageview task or onDestroy runs.
	 */
	private GoogleAnalyticsTracker tracker;

	/**
	 * The single "Retrieving data" dialog; each show first dismisses any dialog still on screen so
	 * at most one is ever held here.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Load stage: 0 before any load, 20 once updateTable has parsed fresh table data, and 100 once
	 * updateData has finished, whether or not the fetch worked. It is written on the background
	 * thread and read by the handler on the main thread.
	 */
	private Integer loaded = 0;

	/**
	 * Created on the main thread during construction, so its messages run on the UI thread; the
	 * background task posts here rather than touching views itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// loaded is read when the message is handled, not when it was sent, so the message
			// posted at stage 20 may already see 100 if updateData has finished by then.
			if(loaded<100) {
				if(progressDialog!=null && progressDialog.isShowing()) progressDialog.setProgress(100);
				// Stage 20: fresh table data is ready, so the dialog is closed before the first
				// render.
				if(loaded>=20 && progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				updateViews();
				// Stage 0 or 20: after rendering, the WebView gets a one-pixel scroll nudge.
				if(loaded<=20) { 
					scrollALittleView();
				}
			} else {
				// Stage 100 is the final message for this load; the dialog is always closed here,
				// even when updateViews only shows the connection-error toast.
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				updateViews(); 
			}
		}
	};

	/**
	 * Chooses one of the platinum layouts and the ad setup, prepares the WebView and buttons,
	 * shows the progress dialog and starts the background load. Each view lookup below depends on
	 * the layout chosen first.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleFromActivityLabel (R.id.title_text);

		// Large screens in portrait get the tablet layouts. Any landscape screen gets the
		// landscape layout, which skips the ad check. Other screens in portrait get the phone
		// layouts; the ad container is shown and filled only when the user is not ad-free.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {			        
				if(!IAPHelper.getAdFree(this)) {
					setContentView(R.layout.activity_platinum_tablet);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(LinearLayout.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_platinum_tablet_noad);
				}
			} else {
				setContentView(R.layout.activity_platinum_landscape);
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(!IAPHelper.getAdFree(this)) {
					setContentView(R.layout.activity_platinum);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(LinearLayout.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_platinum_noad);
				}
			} else {
				setContentView(R.layout.activity_platinum_landscape);
			}
		}
		
		((TextView)findViewById(R.id.platinum_title)).setText("Platinum Price");
		
		// Zoom is built in and the cache is off, so each load is fetched fresh. The background is
		// fully transparent ARGB so the page's own black body shows through.
		WebView webview = (WebView) findViewById(R.id.platinum_webview);
		webview.setBackgroundColor(0x00000000);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setInitialScale(100);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);		

		// A user agent string from HelperUtils.randomUserAgent is set for this WebView's requests.
		webview.getSettings().setUserAgentString(HelperUtils.randomUserAgent());
		// setDisplayZoomControls only exists from Honeycomb on, so older devices skip it and keep
		// the default on-screen zoom controls.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webview.getSettings().setDisplayZoomControls(false);
		// The WebView stays hidden until updateViews has loaded HTML into it.
		webview.setVisibility(View.INVISIBLE);

		// The client only logs page start and finish. Setting one at all keeps link navigation
		// inside this WebView rather than handing it to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("ON PAGE FINISHED @@@@:", "called");
			}      
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("ON PAGE STARTED @@@@:", "called");
			}
		});

		// Must run after setContentView, because it looks up the home and refresh buttons in the
		// current layout.
		setupGoogleAnalytics();

		ActivityHelper.checkShortcutFeatureCompatibility(this);

		if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog = null; } 
		// Indeterminate and cancelable, so the user can dismiss it with back while the load goes
		// on.
		progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);

		// The network fetch and parsing run off the UI thread; results come back through handler.
		new UpdateDataTask().execute((Void)null);

		//Format hyper-link
		TextView title_text = (TextView)findViewById(R.id.footer);
		// Each match of the pattern in the footer becomes a link whose URL is the given prefix
		// followed by the matched text.
		Linkify.addLinks(title_text, Pattern.compile("Kitco.com"), "http://www.");
		
		setupAboutDialog();	
	}
	
	/**
	 * Rebuilds the whole screen for the new configuration, because setContentView replaces every
	 * view and its listeners. It repeats the layout choice and WebView setup from onCreate, then
	 * starts a new load.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onConfigurationChanged(Configuration newConfig) {
		// Resetting to stage 0 makes the next load go through the cache check again. Until
		// updateData sets it, handler messages treat this as an unfinished load.
		loaded = 0;
		super.onConfigurationChanged(newConfig);
		
		setTitleFromActivityLabel (R.id.title_text);

		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(!IAPHelper.getAdFree(this)) {				
					setContentView(R.layout.activity_platinum_tablet);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(LinearLayout.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_platinum_tablet_noad);
				}
			} else {
				setContentView(R.layout.activity_platinum_landscape);
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(!IAPHelper.getAdFree(this)) {
					setContentView(R.layout.activity_platinum);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(LinearLayout.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_platinum_noad);
				}
			} else {
				setContentView(R.layout.activity_platinum_landscape);
			}
		}
		
		((TextView)findViewById(R.id.platinum_title)).setText("Platinum Price");
		
		WebView webview = (WebView) findViewById(R.id.platinum_webview);
		webview.setBackgroundColor(0x00000000);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);	
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setInitialScale(100);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webview.getSettings().setDisplayZoomControls(false);
		webview.setVisibility(View.INVISIBLE);
		
		setupGoogleAnalytics();

		ActivityHelper.checkShortcutFeatureCompatibility(this);
		
		// Any dialog left from the previous layout is dismissed before a new one is shown, so the
		// field never holds two.
		if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog = null; } 
		progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);
		
		new UpdateDataTask().execute((Void)null);
				
		//Format hyper-link
		TextView title_text = (TextView)findViewById(R.id.footer);
		Linkify.addLinks(title_text, Pattern.compile("Kitco.com"), "http://www.");
	}
	
	/**
	 * Starts the analytics tracker in the background and wires the home and refresh buttons of the
	 * current layout; each click also logs a pageview path.
	 */
	private void setupGoogleAnalytics() {
		new StartGATrackerTask().execute(this);
		newTracker = ((PreciousMetalTrackerApp)getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);
		ImageButton ib_home = (ImageButton) findViewById(R.id.home_btn);
		// Pageview tasks run on a background thread. If tracker has not been set yet, the failure
		// inside the task is caught and printed.
		ib_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickHome(v);
				new TrackPageviewTask().execute("/platinumPricePage/backHomeScreen");//For Google Analytics
			}
		});
		ImageButton ib_refresh = (ImageButton) findViewById(R.id.refresh_btn);
		ib_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickRefresh(v);
				new TrackPageviewTask().execute("/platinumPricePage/refresh");//For Google Analytics
			}
		});
	}

	/**
	 * The dialog is dismissed here so it does not outlive the activity's window. The tracker stop
	 * is wrapped because tracker may be half set up.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog = null; } 
		try {
			if(tracker != null)
				tracker.stop();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the cached platinum data as stale, then relaunches this activity with CLEAR_TOP, so
	 * the next load downloads fresh data instead of reusing the cache.
	 */
	@Override
	public void onClickRefresh(View v) {
		Cache.resetPlatinumLastRunTime();
		Intent intent = new Intent(this, this.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Runs on the UpdateDataTask thread. On the first pass (loaded below 100) it downloads and
	 * parses only if the cache has expired. Otherwise it renders whatever the cache already holds.
	 * Either way loaded ends at 100 and one final message goes to the handler.
	 */
	private void updateData() {
		if(loaded<100) {
			boolean cacheExpired = false;
			// The run time is stamped before the download, so a failed fetch still counts as a run
			// until the cache expires again or refresh resets it.
			if(Cache.isPlatinumLastRunTimeExpired(2)) {
				cacheExpired = true;
				Cache.setCurrentPlatinumRunTime();
			}
			updateTable(cacheExpired);
			// Set to 100 even if the fetch failed; updateViews then tells success from failure by
			// whether any table entry is non-null.
			loaded = 100;
		}
		// The final message; if updateTable already posted at stage 20, the handler runs twice for
		// one load.
		handler.sendMessage(Message.obtain());		
	}

	/**
	 * Moves the WebView down one pixel and back, leaving it at the top.
	 */
	private void scrollALittleView() {
		WebView webview = (WebView) findViewById(R.id.platinum_webview);
		webview.scrollTo(0, 1);
		webview.scrollTo(0, 0);
	}

	/**
	 * Rebuilds the HTML from Cache.platinum_table_data and loads it into the WebView, or shows a
	 * connection-error toast.
	 */
	private void updateViews() {

		final int[] labelIds = new int[] {R.id.bidask_label, R.id.lowhigh_label, R.id.change_label, R.id.monthchange_label, R.id.yearchange_label};	
		final String[] labelTexts = new String[] {"Bid/Ask", "Low/High", "Change", "30Days", "1Year"};
		final int[] valueIds = new int[] {R.id.market_status, R.id.market_time, R.id.time, R.id.bid, R.id.ask, R.id.low, R.id.high, 
				R.id.change, R.id.change_percent, R.id.monthchange, R.id.monthchange_percent,
				R.id.yearchange, R.id.yearchange_percent};
		final int[] chartIds = new int[] {	
				R.id.chart_3day, R.id.chart_nyspot, R.id.chart_30day, 
				R.id.chart_60day, R.id.chart_6month, R.id.chart_1year, 
				R.id.chart_5year, R.id.chart_10year 
		};

		// Only the first 13 table entries are checked; a single non-null entry counts as having
		// data.
		Integer isdata_table = 0;
		for(int n=0;n<13;n++) {
			if(Cache.platinum_table_data[n]!=null) isdata_table=1;
		}

		//if network fails the table data is all null, then just output network error message.
		if(isdata_table == 0 && loaded == 100){
			// All 13 entries null at stage 100 means the fetch or parse failed. For example, the
			// parse catch clears the table, which lands here.
			if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
			Toast.makeText(PlatinumPricesActivity.this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG).show();
		} else {
			String htmlContent = formatHTMLContent(Cache.platinum_table_data, Cache.platinum_table_data, "PLATINUM");
			try{		        
				WebView webview = (WebView) findViewById(R.id.platinum_webview);
				webview.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
				webview.setVisibility(View.VISIBLE);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

	}	
	
    /**
     * Builds the full HTML page: a quote table made from entries 0 to 12 of the first array, a
     * platinum image, and eleven chart images one per row. Null entries come out as the text
     * "null" through string concatenation.
     */
    private String formatHTMLContent(String[] platinum_table_data,
    		String[] platinum_charts_url, String metal) {
        StringBuffer output = new StringBuffer();
        output.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width; initial-scale=1\" /><meta http-equiv=\"cache-control\" content=\"max-age=0\" /><meta http-equiv=\"cache-control\" content=\"no-cache\" /><meta http-equiv=\"expires\" content=\"0\" /><meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" /><meta http-equiv=\"pragma\" content=\"no-cache\" /><STYLE type=\"text/css\">body {background-color: #000000; color: #ffffff} a {text-decoration:none}</STYLE></head><body link=\"#2ECCFA\">");
        // Entries are positional: 0 status, 1 opening info, 2 timestamp, 3 and 4 bid and ask, 5
        // and 6 low and high, 7 and 8 daily change, 9 to 12 thirty-day and one-year change.
        String market_status = platinum_table_data[0];
        String opens_in = platinum_table_data[1];
        String last_update_timestamp = platinum_table_data[2];
        String bid = platinum_table_data[3];
        String ask = platinum_table_data[4];
        String low = platinum_table_data[5];
        String high = platinum_table_data[6];
        String change_value = platinum_table_data[7];
        String change_percent = platinum_table_data[8];
        String thirtydaychg_value = platinum_table_data[9];
        String thirtydaychg_percent = platinum_table_data[10];
        String oneyrchg_value = platinum_table_data[11];
        String oneyrchg_percent = platinum_table_data[12];

        bid = "<b>"+bid+"</b>";
        ask = "<b>"+ask+"</b>";

        // Coloring adds HTML spans around the values, so it must happen after reading the raw
        // entries and before they are put into the markup.
        market_status = colorizeMarketStatus(market_status);
        change_value = colorizeChange(change_value);
        change_percent = colorizeChange(change_percent);
        thirtydaychg_percent = colorizeChange(thirtydaychg_percent);
        thirtydaychg_value = colorizeChange(thirtydaychg_value);
        oneyrchg_percent = colorizeChange(oneyrchg_percent);
        oneyrchg_value = colorizeChange(oneyrchg_value);

        //Obtain display resolution
        Display display = getWindowManager().getDefaultDisplay();
        // The outer table is 90% of the display width, and the image is 30% of that, capped at
        // 188. For example, 720 px gives a 648 px table and 194 px, capped to 188; 480 px gives
        // 432 and 129.
        int swidth = (int)(display.getWidth() * 0.9);
        int imgSize = (int)(swidth * 0.3);
        if(imgSize>188) { imgSize = 188; }

        String platinumimgurl = "<img src=\"file:///android_asset/platinum.png\" width="+imgSize+" height="+imgSize+" />";

        // A fixed 270 px inner table holds status, bid/ask, low/high and change rows beside the
        // image cell. The chart rows appended after this close the outer table body.
        String data = "<p align=\"center\">" +
                "<table style=\"width:"+swidth+"px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"5\" cellspacing=\"5\">" +
            "<tbody>" + 
            "<tr>" + 
                "<td style=\"width:50%;\">" +
                    "<table style=\"width:270px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">" +
                        "<tbody>" + 
                        "<tr>" + 
                        "<td colspan=\"3\" rowspan=\"1\">"+
                        	market_status+
                        "</td>" +
                        "</tr>" + 
                        "<tr>" + 
                        "<td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"+
                        	opens_in+
                        "</td>" +
                        "</tr>" + 
                        "<tr>" + 
                        "<td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"+
                        	last_update_timestamp+
                        "</td>" +
                        "</tr>" + 
                        "<tr>" + 
                        "<td style=\"text-align: left; vertical-align: middle;\">"+
                        "Bid/Ask"+
                        "</td>" +
                        "<td style=\"font-size: 130%; text-align: right; vertical-align: middle;\">"+
                        	bid+
                        "</td>" +
                        "<td style=\"font-size: 130%; text-align: right;\">"+
                        	ask+
                        "</td>" +
                        "</tr>" + 
                        "<tr>" + 
                        "<td style=\"text-align: left;\">"+
                        "Low/High" +
                        "</td>" +
                        "<td style=\"text-align: right;\">"+
                        	low+
                        "</td>" +
                        "<td style=\"text-align: right;\">"+
                        	high+
                        "</td>" +
                        "</tr>" + 
                        "<tr>" + 
                        "<td style=\"text-align: left;\">"+
                        "Change" +
                        "</td>" +
                        "<td style=\"text-align: right;\">"+
                        	change_value+
                        "</td>" +
                        "<td style=\"text-align: right;\">"+
                        	change_percent+
                        "</td>" +
                        "</tr>" + 
                        "</tbody>" +
                    "</table>" +
                "</td>" +
                "<td>" +
                "</td>" +
                "<td style=\"text-align: center; vertical-align: top; width: 50%;\">" +
                	platinumimgurl+
                "</td>" +
            "</tr>";
        output.append(data);
        String[] chart_urls = new String[11];
        // One random suffix is shared by all charts in this render, so each render asks for URLs
        // that differ from the last one; nextLong can be negative, giving for example "?0.-42".
        String random = "?0."+Long.toString((new Random()).nextLong());
        chart_urls[0] = "http://www.kitco.com/images/live/plati.gif" + random;
        chart_urls[1] = "http://www.kitco.com/LFgif/pt0030lnb.gif" + random;
        chart_urls[2] = "http://www.kitco.com/LFgif/pt0060lnb.gif" + random;
        chart_urls[3] = "http://www.kitco.com/LFgif/pt0182nyb.gif" + random;
        chart_urls[4] = "http://www.kitco.com/LFgif/pt0365nyb.gif" + random;
        chart_urls[5] = "http://www.kitco.com/lfgif/pt0365lf_ma.gif" + random;
        chart_urls[6] = "http://www.kitco.com/lfgif/pt0730lf_ma.gif" + random;
        chart_urls[7] = "http://www.kitco.com/LFgif/pt1825nyb.gif" + random;
        chart_urls[8] = "http://www.kitco.com/lfgif/pt1825lf_ma.gif" + random;
        chart_urls[9] = "http://www.kitco.com/lfgif/pt2920lf_ma.gif" + random;
        chart_urls[10] = "http://www.kitco.com/lfgif/pt3650lf_ma.gif" + random;

        // Only the first chart uses the 630 by 400 ratio; every later chart reuses the 630 by 385
        // size computed next.
        Integer[] wh = determineWidthHeight(630,400);
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
                	"<img src=\""+chart_urls[0]+"\" width="+wh[0]+" height="+wh[1]+" />" +
                "</td>" +
            "</tr>");
        wh = determineWidthHeight(630,385);
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
                	"<img src=\""+chart_urls[1]+"\" width="+wh[0]+" height="+wh[1]+" />" +
                "</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[2]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[3]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[4]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[5]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[6]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[7]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[8]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
            		"<img src=\""+chart_urls[9]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("<tr>" +
                "<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">" +
        			"<img src=\""+chart_urls[10]+"\" width="+wh[0]+" height="+wh[1]+" />" +
            	"</td>" +
            "</tr>");
        output.append("</tbody></table></p></body></html>");
        // trim only strips surrounding whitespace; the markup itself is unchanged.
        return output.toString().trim();
    }

    /**
     * Wraps values starting with "+" in a lime span and those starting with "-" in a red span. For
     * example, "+1.20" turns lime, while "N/A", "0.00", null and "" are returned unchanged.
     */
    private String colorizeChange(String change_value) {
        /*   -         0           +
         *   |         |           |
         *   red     white       green
         */
        if(change_value !=null && !"".equals(change_value)) {
            if(change_value.startsWith("+")) {
                change_value = "<span style=\"color:lime\" >"+change_value+"</span>";
            } else if(change_value.startsWith("-")) {
                change_value = "<span style=\"color:red\" >"+change_value+"</span>";
            }
        }
        return change_value;
    }

    /**
     * Only the two exact strings that updateTable writes to entry 0 are colored, yellow for open
     * and red for closed; any other value passes through.
     */
    private String colorizeMarketStatus(String market_status) {
        if("MARKET IS OPEN".equals(market_status)) {
            market_status = "<span style=\"color:yellow\" >"+market_status+"</span>";
        } else if("MARKET IS CLOSED".equals(market_status)) {
            market_status = "<span style=\"color:red\" >"+market_status+"</span>";
        }
        return market_status;
    }

    /**
     * Scales a chart of w by h pixels to 95% of the display width, keeping its aspect ratio. For
     * example, on a 720 px wide display, 630 by 400 gives 684 by 434, since 400/630*684 = 434.3,
     * truncated.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private Integer[] determineWidthHeight(int w, int h) {
        Integer[] wh = new Integer[2];
        //Obtain display resolution
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // Display.getSize only exists from Honeycomb MR2 on; on older platforms the call throws
        // NoSuchMethodError, and the deprecated width and height getters are used instead.
        try { display.getSize(point); } catch (NoSuchMethodError e) { point.x = display.getWidth(); point.y = display.getHeight(); }

        int swidth = (int)(point.x * 0.95);
        wh[0] = swidth;
        // h/w is done in double so ratios below 1 do not truncate to 0 before scaling.
        wh[1] = (int)((double)h/w*swidth);
        return wh;
    }

	/**
	 * Downloads and parses the page only when cacheExpired is true; otherwise the cached table is
	 * left as is. On success it fills entries 0 to 8 and posts the stage-20 message; on a parse
	 * failure the table ends cleared.
	 */
	private void updateTable(boolean cacheExpired) {
		if(cacheExpired) {
			// The table is cleared first, so a failed download leaves every entry null, and
			// updateViews then shows the error toast.
			Cache.clearPlatinumTableData();
			Integer start, end;
			String webpage = null;
			try {
				// A null result or a page shorter than 50000 characters is treated as incomplete,
				// and the download is tried once more with the second argument raised from 10 to
				// 60.
				webpage = HelperUtils.downloadHTML("https://www.kitco.com/market/", 10);
				if(webpage == null || webpage.length()<50000) webpage = HelperUtils.downloadHTML("https://www.kitco.com/market/", 60);
			} catch (Exception e1) { e1.printStackTrace(); }
			// An empty or null page skips parsing, leaving the table cleared.
			if(webpage!=null && webpage.length()!=0) {
				try {
					// Everything below is positional parsing of the page markup. If a marker is
					// missing, indexOf gives -1, and substring then throws into the catch, which
					// clears the table again; loaded is not set to 20.
					start = webpage.indexOf("<div id=\"market_status_ny\"");
					// The slice runs from the New York market-status block up to the rhodium row,
					// so later searches only look inside that part.
					end = webpage.indexOf("<td class=\"name\"><a href=\"/charts/rhodium.html\"");
					String data = webpage.substring(start, end);
					Integer i, o = 0;
					// Any "OPEN" anywhere in the slice marks the market open; colorizeMarketStatus
					// depends on these exact two strings.
					if(data.contains("OPEN"))
						Cache.platinum_table_data[0] = "MARKET IS OPEN";
					else
						Cache.platinum_table_data[0] = "MARKET IS CLOSED";
					// Opening info is the text from 14 characters past the info-class marker that
					// follows "MARKET IS" up to the next ")".
					i = data.indexOf("class=\"info\">", data.indexOf("MARKET IS", o));
					o = data.indexOf(")", i);
					// Each following field is found by searching for its cell marker from the last
					// end position o, so the markers must appear in the page in this order.
					Cache.platinum_table_data[1] = data.substring(i+14, o);

					// Offsets added to i equal the marker lengths; for example, the PT-date and
					// PT-time cell tags are 30 characters each, so the value starts right after
					// the tag.
					i = data.indexOf("<td id=\"PT-date\" class=\"date\">", data.indexOf("<td",data.indexOf("title=\"Platinum Price\"><span class=\"name_icon\"></span>PLATINUM</a></td>", o)));
					o = data.indexOf("</td>", i);
					String date = data.substring(i+30, o);

					i = data.indexOf("<td id=\"PT-time\" class=\"time\">", o);
					o = data.indexOf("</td>", i);
					String nytime = data.substring(i+30, o);
					Cache.platinum_table_data[2] = date+" "+nytime+" NY Time";

					i = data.indexOf("<td id=\"PT-bid\">", i);
					o = data.indexOf("</td>", i);
					// The PT-bid and PT-ask tags are 16 characters, PT-low also 16 and PT-high 17;
					// values are trimmed of the whitespace around them.
					String bid = data.substring(i+16, o).trim();
					Cache.platinum_table_data[3]  = bid;

					i = data.indexOf("<td id=\"PT-ask\">", o);
					o = data.indexOf("</td>", i);
					String ask = data.substring(i+16, o).trim();
					Cache.platinum_table_data[4]  = ask;

					// The change cells skip fixed lengths of 34 and 57 past where each marker
					// starts. The inner text is then "N/A" when it begins with "<BR>". Otherwise
					// the leading paragraph tag and the last four characters are cut off.
					i = data.indexOf("<td id=\"PT-change\"", o);
					o = data.indexOf("</td>", i);
					String changePriceUnprocessed = data.substring(i+34, o);
					String changePrice;
					if(changePriceUnprocessed.startsWith("<BR>")) {
						changePrice = "N/A";
					} else if (changePriceUnprocessed.startsWith("<p class=spotgreen>")) {
						// "<p class=spotgreen>" is 19 characters; any other opening is assumed to
						// be 17 characters long.
						changePrice = changePriceUnprocessed.substring(19, changePriceUnprocessed.length() - 4);
					} else {
						changePrice = changePriceUnprocessed.substring(17, changePriceUnprocessed.length() - 4);
					}
					Cache.platinum_table_data[7] = changePrice;

					i = data.indexOf("<td id=\"PT-change-percent\"", o);
					o = data.indexOf("</td>", i);
					String changePercentUnprocessed = data.substring(i+57, o);
					String changePercent;
					if(changePercentUnprocessed.startsWith("<BR>")) {
						changePercent = "N/A";
					} else if (changePercentUnprocessed.startsWith("<p class=spotgreen>")) {
						changePercent = changePercentUnprocessed.substring(19, changePercentUnprocessed.length() - 4);
					} else {
						changePercent = changePercentUnprocessed.substring(17, changePercentUnprocessed.length() - 4);
					}
					Cache.platinum_table_data[8] = changePercent;

					// Low and high come after the change cells in the page, so they are parsed
					// last though stored in entries 5 and 6.
					i = data.indexOf("<td id=\"PT-low\">", o);
					o = data.indexOf("</td>", i);
					String low = data.substring(i+16, o).trim();
					Cache.platinum_table_data[5] = low;

					i = data.indexOf("<td id=\"PT-high\">", o);
					o = data.indexOf("</td>", i);
					String high = data.substring(i+17, o).trim();
					Cache.platinum_table_data[6] = high;

					loaded = 20; // table parsed; let the handler show it
					handler.sendMessage(Message.obtain());

				} catch(Exception e) { e.printStackTrace(); Cache.clearPlatinumTableData(); }
			}
		}
	}

	/**
	 * Only defers to the superclass; loading starts in onCreate, not here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Simply to run updateData in another thread for UI update
	 * 
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void>{

		/**
		 * updateData does network work, so it must stay off the main thread; it reports back
		 * through handler.
		 */
		@Override
		protected Void doInBackground(Void... nothing) {
			updateData();
			return null;
		}
	}

	/**
	 * For Google Analytics events handling 
	 */
	public class TrackEventTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Logs one fixed scroll event and dispatches it at once; if tracker is still null, the
		 * exception is caught and printed.
		 */
		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				tracker.trackEvent(
						"ScrollView",  // Category
						"OnClick",  // Action
						"User scroll the view",  // Label
						0);
				tracker.dispatch();
			} catch (Exception e) { e.printStackTrace(); }
			return null;
		}
	}

	/**
	 * For Google Analytics events handling 
	 */
	public class TrackPageviewTask extends AsyncTask<String, String, String>{
		/**
		 * what[0] is the pageview path, for example "/platinumPricePage/refresh". The empty return
		 * value is not read.
		 */
		@Override
		protected String doInBackground(String... what) {
			// Dispatching right after tracking sends each pageview immediately instead of batching
			// it.
			try {
				tracker.trackPageView(what[0]);
				tracker.dispatch();
			} catch (Exception e) { e.printStackTrace(); }
			return "";
		}
	}

	/**
	 * Initialise Google Analytics tracker.
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void>{

		/**
		 * Starts the shared tracker for the activity passed to execute, and stores it in the
		 * tracker field for later tasks and onDestroy.
		 */
		@Override
		protected Void doInBackground(Activity... what) {
			try {
				// getInstance returns the shared tracker, so calling start again after a
				// configuration change restarts that same instance.
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start("UA-XXXXXXXX-X", what[0]);
			} catch (Exception e) { e.printStackTrace(); }
			return null;
		}
	}


}
