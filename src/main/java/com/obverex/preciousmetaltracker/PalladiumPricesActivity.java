/*
 * Shows the current palladium quote and a set of price charts in a WebView, with the price table
 * scraped from a market page on a background thread. onCreate, and onConfigurationChanged on
 * rotation, pick a layout, set up the WebView and buttons, show a progress dialog and start
 * UpdateDataTask. That task runs updateData, which calls updateTable only when the cache time has
 * expired and stores the parsed fields in Cache.palladium_table_data. It then posts to the
 * handler, which runs on the main thread, dismisses the dialog and has updateViews build the HTML
 * page. The loaded field (0, 20 or 100) is shared between the worker thread and the handler and
 * tells the handler how far loading has got.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class PalladiumPricesActivity extends DashboardActivity {

	static final boolean DEBUG = false;
	/**
	 * The single "Retrieving data" dialog; every path that dismisses it also nulls it, so the next
	 * show never stacks a second dialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set on a background thread by StartGATrackerTask; the page-view tasks use it and catch the
	 * exception thrown if it is still null.
	 */
	private GoogleAnalyticsTracker tracker;
	/**
	 * Load stage: 0 means not started, 20 means the scrape finished and the table was filled, and
	 * 100 means updateData has completed. A value of 100 makes later updateData calls skip the
	 * download.
	 */
	private Integer loaded = 0;
	/**
	 * Created as a field while the activity is being built on the main thread, so handleMessage
	 * runs there and may touch views even though updateData posts from a worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Below 100 means the partial message sent by updateTable (loaded == 20) or a pass
			// with no scrape. The table is drawn now, and the dialog closes only once the scrape
			// has succeeded.
			if (loaded < 100) {
				if(null != progressDialog && progressDialog.isShowing()) {
					progressDialog.setProgress(100);
				}
				if(loaded >= 20) {
					if(null != progressDialog && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				updateViews();
				// A refresh with loaded at 0 or 20 also gets the one-pixel scroll nudge; after the
				// final message (100) it is skipped.
				if (loaded <= 20) {
					scrollALittleView();
				}
			} else {
				// Final message from updateData. The dialog closes whether or not data arrived,
				// and updateViews decides between the page and an error toast.
				if(null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				updateViews();
			}
		};
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleFromActivityLabel(R.id.title_text);
		// set content view
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Portrait layouts carry an ad container unless IAPHelper reports the ad-free
			// purchase. Both landscape branches share one layout and never set up an ad.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {					
					setContentView(R.layout.activity_palladium_tablet);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(View.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_palladium_tablet_noad);
				}
			} else {
				setContentView(R.layout.activity_palladium_landscape);
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {					
					setContentView(R.layout.activity_palladium);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(View.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_palladium_noad);
				}
			} else {
				setContentView(R.layout.activity_palladium_landscape);
			}
		}
		
		((TextView) findViewById(R.id.palladium_title)).setText("Palladium Price");

		// Starts at the page's overview width with no cache and a 100% initial scale, and stays
		// invisible until updateViews has loaded HTML into it.
		final WebView webView = (WebView) findViewById(R.id.palladium_webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    webView.setInitialScale(100);

	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setBuiltInZoomControls(true);

	    // A user agent from HelperUtils.randomUserAgent is set here only; the
	    // onConfigurationChanged rebuild leaves the new view's default in place.
	    webView.getSettings().setUserAgentString(HelperUtils.randomUserAgent());

	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	// The call exists only from Honeycomb on. It hides the on-screen zoom buttons while
	    	// pinch zoom stays enabled.
	    	webView.getSettings().setDisplayZoomControls(false);
	    }
	    webView.setVisibility(View.INVISIBLE);
	    // The client only logs page start and finish; it does not change how the page loads.
	    webView.setWebViewClient(new WebViewClient() {  
	    	 public void onPageFinished(WebView view, String url) {  
	  	      Log.i("ON PAGE FINISHED @@@@:", "called");
	        }  
	  	      
	    	 public void onPageStarted(WebView view, String url, Bitmap favicon) {  
	    		   Log.i("ON PAGE STARTED @@@@:", "called");
	  	    }
	    }); 

		// Activate shortcut
		ActivityHelper.checkShortcutFeatureCompatibility(this);
		setupGoogleAnalytics();

		// display progressdialog
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Shown as indeterminate and cancelable, so the user can back out of the dialog while the
		// worker thread keeps running.
		progressDialog = ProgressDialog.show(this, "",
				"Retrieving data. Please wait...", true, true);

		// Network work must stay off the main thread. The task's result reaches the UI only
		// through the handler message.
		new UpdateDataTask().execute((Void) null);
		
		TextView title_text = (TextView) findViewById(R.id.footer); 
		Pattern pattern = Pattern.compile("Kitco.com"); 
		String url = "http://www."; 
		Linkify.addLinks(title_text, pattern, url);
		
		setupAboutDialog();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override 
	public void onConfigurationChanged(Configuration newConfig) {
		// Resetting to 0 lets updateData run the cache check and scrape again for the rebuilt
		// views. Without it, the value 100 from the first load would skip straight to rendering.
		loaded = 0;
		super.onConfigurationChanged(newConfig);
		
		setTitleFromActivityLabel(R.id.title_text);
	    // Checks the orientation of the screen
		 if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {					
					setContentView(R.layout.activity_palladium_tablet);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(View.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_palladium_tablet_noad);
				}
			} else {
				setContentView(R.layout.activity_palladium_landscape);
			}
		} else {		
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (IAPHelper.getAdFree(this) == false) {					
					setContentView(R.layout.activity_palladium);
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
					layout.setVisibility(View.VISIBLE);
					setupAdView(layout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				} else {
					setContentView(R.layout.activity_palladium_noad);
				}
			} else {
				setContentView(R.layout.activity_palladium_landscape);
			}
		}
		
		((TextView) findViewById(R.id.palladium_title)).setText("Palladium Price");

		// setContentView above replaced every view, so the new WebView must be configured again
		// and hidden until updateViews fills it.
		final WebView webView = (WebView) findViewById(R.id.palladium_webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// Setting Zoom
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    webView.setInitialScale(100);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	webView.getSettings().setDisplayZoomControls(false);
	    }
	    webView.setVisibility(View.INVISIBLE);
		// Activate shortcut
		ActivityHelper.checkShortcutFeatureCompatibility(this);
		setupGoogleAnalytics();

		// display progressdialog
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(this, "",
				"Retrieving data. Please wait...", true, true);

		// Starts a second load for the new layout. Whether it downloads again still depends on the
		// cache-expiry check in updateData.
		new UpdateDataTask().execute((Void) null);
		
		TextView title_text = (TextView) findViewById(R.id.footer); 
		Pattern pattern = Pattern.compile("Kitco.com"); 
		String url = "http://www."; 
		Linkify.addLinks(title_text, pattern, url);

	}

	 @Override
	protected void onStart() {
	        super.onStart();
	 }	 
	 
		/**
		 * Starts the tracker and wires the header's home and refresh buttons. Each click performs
		 * its action first and then logs a page view in the background.
		 */
		private void setupGoogleAnalytics() {
			
			new StartGATrackerTask().execute(this);
			newTracker = ((PreciousMetalTrackerApp) getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);
			ImageButton homeButton = (ImageButton) findViewById(R.id.home_btn);
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickHome(v);
					new TrackPageviewTask().execute("/palladiumPricePage/backHomeScreen");
				}
			});
			ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickRefresh(v);
					new TrackPageviewTask().execute("/palladiumPricePage/refresh");
				}
			});	 
		}
		
		/**
		 * Gets the shared tracker instance and starts it with the activity passed as the first
		 * argument. Any failure is only printed, which leaves the tracker field null.
		 */
		public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> {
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

		/**
		 * Logs a fixed scroll event and dispatches it at once; this class never starts it.
		 */
		public class TrackEventTask extends AsyncTask<Void, Void, Void> {
			protected Void doInBackground(Void... nothing) {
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
		
		/**
		 * Logs the path given as the first argument as a page view and dispatches it immediately.
		 * The empty return value is never read.
		 */
		public class TrackPageviewTask extends AsyncTask<String, String, String> {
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

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Closing the dialog before the activity goes away keeps its window from outliving the
			// activity.
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			try {
				if (null != tracker) {
					tracker.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void onClickRefresh(View v) {
			// Clearing the last run time makes the next isPalladiumLastRunTimeExpired check true,
			// so the relaunched activity downloads again instead of showing cached values.
			Cache.resetPalladiumLastRunTime();
			Intent intent = new Intent(this, this.getClass());
			// CLEAR_TOP relaunches this same class, so onCreate runs again and starts a fresh
			// load.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	 
		public class UpdateDataTask extends AsyncTask<Void, Void, Void> {
			protected Void doInBackground(Void... nothing) {
				updateData();
				return null;
			}
		}
		
		/**
		 * Runs on the worker thread. It scrapes only when the cached table is older than the limit
		 * given to Cache (2), and otherwise renders whatever Cache already holds.
		 */
		private void updateData() {
			if (loaded < 100) {							
				boolean cacheExpired = false;
				if (Cache.isPalladiumLastRunTimeExpired(2)) {
					cacheExpired = true;
					// The run time is stamped before the download, so a failed scrape still counts
					// as a run until the cache expires again or a refresh resets it.
					Cache.setCurrentPalladiumRunTime();
				}

				updateTable(cacheExpired);
				// Set even when the scrape failed or was skipped, so the handler's final pass
				// closes the dialog and updateViews can choose the error toast.
				loaded = 100;
			}
        	// Always sent, even when the load was already complete, so the caller gets exactly one
        	// final UI update from this method.
        	handler.sendMessage(Message.obtain());
		}
		
		/**
		 * Scrolls down one pixel and straight back, leaving the view at the top but forcing a
		 * scroll pass on the partially loaded page.
		 */
		private void scrollALittleView() {
			final WebView webView = (WebView) findViewById(R.id.palladium_webview);
			webView.scrollTo(0,1);
			webView.scrollTo(0,0);
		}

		private void updateViews() {
			// These id and label arrays are built but not read; all rendering goes through the
			// WebView.
			int[] textView_ids2 = new int[] { R.id.bidask_label, R.id.lowhigh_label, R.id.change_label, R.id.monthchange_label, R.id.yearchange_label};    
			String[] labels2 = new String[] {"Bid/Ask", "Low/High", "Change", "30Days", "1Year"};    
			int[] textView_ids3 = new int[] { R.id.market_status, R.id.market_time, R.id.time, R.id.bid, R.id.ask, R.id.low, R.id.high, 
					R.id.change, R.id.change_percent, R.id.monthchange, R.id.monthchange_percent, R.id.yearchange , R.id.yearchange_percent};       
			int[] imageView_ids = new int[] { R.id.chart_3day, R.id.chart_nyspot, R.id.chart_30day, R.id.chart_60day, R.id.chart_6month, R.id.chart_1year, R.id.chart_5year, R.id.chart_10year}; 

			Integer isdata_table = 0;
			
			// The loop checks the 13 table slots. Any non-null slot, even one holding "N/A",
			// counts as having data.
			for (int n=0; n < 13; n++) {
				if (Cache.palladium_table_data[n] != null) {
					isdata_table = 1;
				}
			}
			// The error toast appears only after the final pass. With no data and loaded below
			// 100, the else branch still renders a page with null fields.
			if(isdata_table == 0 && loaded == 100) {
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}				
				Toast toast = Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG);
				toast.show();
			} else {
				// The same array is passed as both table data and chart URLs; formatHTMLContent
				// builds its chart URLs itself.
				String htmlContent = formatHTMLContent(Cache.palladium_table_data, Cache.palladium_table_data, "PALLADIUM");
				try {
					final WebView webView = (WebView) findViewById(R.id.palladium_webview);
					webView.loadDataWithBaseURL( null, htmlContent, "text/html", "utf-8", null);
					webView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}         
		}

		/**
		 * Builds a complete HTML page: a black page with no-cache headers, a two-column price
		 * table with a palladium image, and then one row for each chart image. Sizes come from the
		 * current display width, so a rotation needs a rebuild. Indices 0 to 12 of tableData
		 * follow the layout that updateTable writes.
		 */
		private String formatHTMLContent(String[] tableData, String[] chartsUrl, String title) {
			StringBuffer output = new StringBuffer();
			output.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + 
					"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1\" />" +
					"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />" +
					"<meta http-equiv=\"cache-control\" content=\"no-cache\" />" +
					"<meta http-equiv=\"expires\" content=\"0\" />" +
					"<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />" +
					"<meta http-equiv=\"pragma\" content=\"no-cache\" />" +
					"<STYLE type=\"text/css\">body {background-color: #000000; color: #ffffff} a {text-decoration:none}</STYLE></head><body link=\"#2ECCFA\">");

			String market_status = tableData[0]; 
			String opens_in = tableData[1]; 
			String last_update_timestamp = tableData[2]; 
			String bid = tableData[3]; 
			String ask = tableData[4]; 
			String low = tableData[5]; 
			String high = tableData[6]; 
			String change_value = tableData[7]; 
			String change_percent = tableData[8]; 
			String thirtydaychg_value = tableData[9]; 
			String thirtydaychg_percent = tableData[10]; 
			String oneyrchg_value = tableData[11]; 
			String oneyrchg_percent = tableData[12]; 

			// Bid and ask are shown in bold, and the change values get colour from colorizeChange
			// before they go into the markup.
			bid = "<b>" + bid + "</b>";
			ask = "<b>" + ask + "</b>";

			market_status = colorizeMarketStatus(market_status);
			change_value = colorizeChange(change_value);
			change_percent = colorizeChange(change_percent);
			thirtydaychg_percent = colorizeChange(thirtydaychg_percent);
			thirtydaychg_value = colorizeChange(thirtydaychg_value);
			oneyrchg_percent = colorizeChange(oneyrchg_percent);
			oneyrchg_value = colorizeChange(oneyrchg_value);

			// to dynamically resize image for various size and orientation
	        Display display = getWindowManager().getDefaultDisplay();
	        // The table takes 90% of the screen width and the image 30% of that, capped at 188.
	        // For example, a width of 480 gives 432 and 129, while 800 gives 720 and 216, which is
	        // capped to 188.
	        int swidth = (int) (display.getWidth()*0.9);  // deprecated
	        int imgSize = (int) (swidth * 0.30);
	        if (imgSize > 188) {
	        	imgSize = 188;
	        }
	        
	        String palladiumimgurl = "<img src=\"file:///android_asset/palladium.png\" width=" + imgSize + " height=" + imgSize + " />";
	        
			String data = "<p align=\"center\"><table style=\"width:" + swidth + "px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" " +
					"border=\"0\" cellpadding=\"5\" cellspacing=\"5\"><tbody>" +
					"<tr><td style=\"width:50%;\"><table style=\"width:270px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" " + 
					"border=\"0\" cellpadding=\"2\" cellspacing=\"2\">" +
					"<tbody>" +
					"<tr><td colspan=\"3\" rowspan=\"1\">" + market_status + "</td></tr>" +
					"<tr><td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">" + opens_in + "</td></tr>" +
					"<tr><td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">" + last_update_timestamp + "</td></tr>" +
					"<tr><td style=\"text-align: left; vertical-align: middle;\">Bid/Ask</td>" +
					"<td style=\"font-size: 130%; text-align: right; vertical-align: middle;\">" + bid + "</td>" +
					"<td style=\"font-size: 130%; text-align: right;\">" + ask +"</td></tr>" +
					"<tr><td style=\"text-align: left;\">Low/High</td>" +
					"<td style=\"text-align: right;\">" + low + "</td>" + 
					"<td style=\"text-align: right;\">" + high + "</td></tr>" +
					"<tr><td style=\"text-align: left;\">Change</td>" + 
					"<td style=\"text-align: right;\">" + change_value + "</td>" +
					"<td style=\"text-align: right;\">" + change_percent + "</td>" +
					"</tr></tbody></table></td><td></td><td style=\"text-align: center; vertical-align: top; width: 50%;\">" + palladiumimgurl + "</td></tr>";

			output.append(data);

			String[] chart_urls = new String[11];
			// One random value per page build goes onto every chart URL, so each load asks for a
			// new URL rather than one the WebView has seen before.
			String random="?0." + Long.toString(new Random().nextLong());

			chart_urls[0] = "http://www.kitco.com/images/live/plad.gif"+random;
			
			chart_urls[1] = "http://www.kitco.com/LFgif/pd0030lnb.gif" + random;		
			chart_urls[2] = "http://www.kitco.com/LFgif/pd0060lnb.gif" + random;		
			chart_urls[3] = "http://www.kitco.com/LFgif/pd0182nyb.gif" + random;		
			chart_urls[4] = "http://www.kitco.com/LFgif/pd0365nyb.gif" + random;		
			
			chart_urls[5] = "http://www.kitco.com/lfgif/pd0365lf_ma.gif" + random;		
			chart_urls[6] = "http://www.kitco.com/lfgif/pd0730lf_ma.gif" + random;	
			chart_urls[7] = "http://www.kitco.com/LFgif/pd1825nyb.gif" + random;		
			chart_urls[8] = "http://www.kitco.com/lfgif/pd1825lf_ma.gif" + random;	
			chart_urls[9] = "http://www.kitco.com/lfgif/pd2920lf_ma.gif" + random;	
			chart_urls[10] = "http://www.kitco.com/lfgif/pd3650lf_ma.gif" + random;	
			
			// The first chart is sized for a 630 by 400 ratio and the other ten for 630 by 385;
			// both fill 95% of the screen width.
			Integer[] wh = determineWidthHeight(630,400);
			
			for (int i=0; i < 1; i++) {
				output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\"" + chart_urls[i] + "\" width=" + wh[0] + " height=" + wh[1] + " /></td></tr>");
			}
			
			wh = determineWidthHeight(630,385);
			
			for (int i=1; i < chart_urls.length; i++) {
				output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\"" + chart_urls[i] + "\" width=" + wh[0] + " height=" + wh[1] + " /></td></tr>");
			}

			output.append("</tbody></table></p></body></html>");
			return output.toString().trim();
		}

		/**
		 * Returns null or empty input unchanged. Text starting with "+" is wrapped in lime and
		 * text starting with "-" in red, so "+1.50" becomes lime and "N/A" stays plain.
		 */
		private String colorizeChange(String change_value) {
			if (change_value != null && !"".equals(change_value)) {
				if (change_value.startsWith("+")) {
					change_value = "<span style=\"color:lime\" >" + change_value + "</span>";
				} else if (change_value.startsWith("-")) {
					change_value = "<span style=\"color:red\" >" + change_value + "</span>";
				}
			}
			return change_value;
		}

		/**
		 * Matches only the two exact strings that updateTable stores in slot 0; any other text is
		 * returned without colour.
		 */
		private String colorizeMarketStatus(String market_status) {
			if ("MARKET IS OPEN".equals(market_status)) {
				market_status = "<span style=\"color:yellow\" >" + market_status + "</span>";
			} else if ("MARKET IS CLOSED".equals(market_status)) {
				market_status = "<span style=\"color:red\" >" + market_status + "</span>";
			}
			return market_status;
		}

		/**
		 * Width is 95% of the screen width and height keeps the h/w ratio. For an x of 720 the
		 * width is 684, with a height of 434 for 630x400 and 418 for 630x385, both cast down to
		 * whole pixels.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) 
		private Integer[] determineWidthHeight (int w, int h) {
			Integer[] wh = new Integer[2];
			
			Display display = getWindowManager().getDefaultDisplay();
	        Point point = new Point();
	        try {
	            // Display.getSize exists from Honeycomb MR2 on. Older devices throw
	            // NoSuchMethodError, and getWidth and getHeight are used instead.
	            display.getSize(point);
	        } catch (java.lang.NoSuchMethodError ignore) { // Older device
	            point.x = display.getWidth();
	            point.y = display.getHeight();
	        }
	        
	        int swidth = (int) (point.x*0.95);
	        wh[0] = swidth;
	        wh[1] = (int) (((double) h/w) * swidth);
			
			return wh;
		}
		
		/**
		 * Only an expired cache triggers a download. The table is cleared first, so a failed
		 * download or parse leaves it empty rather than stale.
		 */
		private void updateTable(boolean cacheExpired) {

			if (cacheExpired) {
				Cache.clearPalladiumTableData();
				String webpage = null;
				try {
					webpage = HelperUtils
							.downloadHTML(
									"https://www.kitco.com/market/",
									10);
					// A null result, or a page shorter than 50000 characters, from the first call
					// is treated as incomplete, and the download is retried with 60 as the second
					// argument.
					if (webpage == null || webpage.length() < 50000) {
						webpage = HelperUtils
								.downloadHTML(
										"https://www.kitco.com/market/",
										60);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (webpage != null && webpage.length() != 0) {
					try {

						// The parse works on the slice between the NY market-status div and the
						// rhodium row. If either marker is missing, indexOf gives -1, substring
						// throws, and the catch clears the table.
						Integer start = webpage.indexOf("<div id=\"market_status_ny\"");		
						Integer end = webpage.indexOf("<td class=\"name\"><a href=\"/charts/rhodium.html\"");
						String data = webpage.substring(start, end);
						
						Integer index = 0;
						Integer cursor = 0;
						// The status is OPEN if that word appears anywhere in the slice, and
						// CLOSED otherwise.
						if (data.contains("OPEN")) {	
							Cache.palladium_table_data[0] = "MARKET IS OPEN";
						} else {
							Cache.palladium_table_data[0] = "MARKET IS CLOSED";
						}
												
						// The index/cursor pair walks forward through the slice. Each search
						// starts after the previous match, so the fields must be read in page
						// order.
						index = data.indexOf("MARKET IS", cursor);
						index = data.indexOf("class=\"info\">", index);
						cursor = data.indexOf(")", index);
							
						// The text runs from 14 characters past the start of the info class tag up
						// to the next ")".
						Cache.palladium_table_data[1] = data.substring(index+14, cursor);


						index = data.indexOf("title=\"Palladium Price\"><span class=\"name_icon\"></span>PALLADIUM</a></td>", cursor);
						index = data.indexOf("<td",index);
						// Skipping the 30 characters of the PD-date opening tag leaves the date
						// text up to the next closing td. The PD-time cell is read the same way.
						index = data.indexOf("<td id=\"PD-date\" class=\"date\">", index);
						cursor = data.indexOf("</td>", index);
								
						String date = data.substring(index+30, cursor);
								
						index = data.indexOf("<td id=\"PD-time\" class=\"time\">", cursor);
						cursor = data.indexOf("</td>", index);
								
						String nytime = data.substring(index+30, cursor);
						
						Cache.palladium_table_data[2] = date + " " + nytime + " NY Time";
						

						// This bid search starts from index, the start of the time cell, not from
						// cursor. Each later field starts from the previous cursor.
						index = data.indexOf("<td id=\"PD-bid\">", index);
						cursor = data.indexOf("</td>", index);
						// 16 is the length of the PD-bid opening tag. Ask uses the same length,
						// and high uses 17 for its longer tag.
						String bid = data.substring(index+16, cursor).trim();
						Cache.palladium_table_data[3] = bid;

						index = data.indexOf("<td id=\"PD-ask\">", cursor);
						cursor = data.indexOf("</td>", index);
						String ask = data.substring(index+16, cursor).trim();
						Cache.palladium_table_data[4] = ask;


						index = data.indexOf("<td id=\"PD-change\"", cursor);
						cursor = data.indexOf("</td>", index);
						String changePriceUnprocessed = data.substring(index+34, cursor);
						String changePrice;
						// A cell starting with "<BR>" has no value and becomes "N/A". The
						// spotgreen form drops its 19-character prefix, and the other form drops
						// 17. Both drop the last four characters.
						if (changePriceUnprocessed.startsWith("<BR>")) {
							changePrice = "N/A";
						} else if (changePriceUnprocessed.startsWith("<p class=spotgreen>")) {
							changePrice = changePriceUnprocessed.substring(19, changePriceUnprocessed.length()-4);
						} else {
							changePrice = changePriceUnprocessed.substring(17, changePriceUnprocessed.length()-4);
						}
						Cache.palladium_table_data[7] = changePrice;
						
						index = data.indexOf("<td id=\"PD-change-percent\"", cursor);
						cursor = data.indexOf("</td>", index);
						String changePercentUnprocessed = data.substring(index+57, cursor);
						String changePercent;
						if (changePercentUnprocessed.startsWith("<BR>")) {
							changePercent = "N/A";
						} else if (changePercentUnprocessed.startsWith("<p class=spotgreen>")) {
							changePercent = changePercentUnprocessed.substring(19, changePercentUnprocessed.length()-4);
						} else {
							changePercent = changePercentUnprocessed.substring(17, changePercentUnprocessed.length()-4);
						}
						Cache.palladium_table_data[8] = changePercent;
						
					
						// Low and high come after the change cells on the page but go into slots 5
						// and 6. Slots 9 to 12 are not written here.
						index = data.indexOf("<td id=\"PD-low\">", cursor);
						cursor = data.indexOf("</td>", index);
						String low = data.substring(index+16, cursor).trim();
						Cache.palladium_table_data[5] = low;

						index = data.indexOf("<td id=\"PD-high\">", cursor);
						cursor = data.indexOf("</td>", index);
						String high = data.substring(index+17, cursor).trim();
						Cache.palladium_table_data[6] = high;						
						

						// Tells the handler the table is filled while updateData is still running.
						// The handler closes the dialog and draws this partial state before the
						// final message.
						loaded = 20;
						handler.sendMessage(Message.obtain());
						
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse failure empties the whole table, so updateViews shows the
						// error toast rather than partly filled fields.
						Cache.clearPalladiumTableData();
					}
				}
			}
		}
}
