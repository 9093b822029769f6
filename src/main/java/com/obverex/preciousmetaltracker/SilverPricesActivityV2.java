/*
 * Shows live silver prices and charts in a WebView. Its data comes from a downloaded web page that
 * is parsed into the shared Cache.silver_table_data array. onCreate and onConfigurationChanged
 * each pick a layout, set up the WebView hidden, show a cancelable progress dialog and start
 * UpdateDataTask. That task runs updateData and updateTable on a background thread and posts
 * messages to the UI-thread handler. The handler reads the loaded field to choose between
 * dismissing the dialog, rebuilding the HTML in updateViews, or showing a connection toast.
 * Analytics tasks share one tracker field, which is set on a background thread by
 * StartGATrackerTask and used by the page-view and event tasks.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

/**
 * Screen for the silver price table and chart list, built on DashboardActivity for the title, ad
 * view and about dialog helpers.
 */
public class SilverPricesActivityV2 extends DashboardActivity
{

	// variables
	private ProgressDialog progressDialog = null;
	/**
	 * Load stage shared by the background task and the handler: 0 means nothing parsed yet, 20
	 * means the table was parsed and is being shown, 100 means updateData finished its try block.
	 */
	private Integer loaded = 0;
	static final boolean DEBUG = false;
	/**
	 * Set inside StartGATrackerTask on a background thread, so it can still be null when the click
	 * handlers or onDestroy first use it.
	 */
	private GoogleAnalyticsTracker tracker;

	// Need handler for callbacks to the UI thread
	private Handler handler = new Handler()
	{

		// The field is read when the message is handled, not when it is sent, so the message
		// posted at stage 20 can already see 100 if updateData finished in between. At stage 20
		// the dialog is dismissed, the HTML is built and the view is nudged. Below 20 the view is
		// also rebuilt and nudged, but the dialog stays. At 100 the dialog is dismissed and the
		// views are rebuilt.
		public void handleMessage(Message msg)
		{
			if (loaded < 100)
			{
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.setProgress(100);
				// Dismissal needs at least stage 20, so a failed parse that leaves loaded at 0
				// does not close the dialog here.
				if (loaded >= 20 && progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				updateViews();
				// The scroll nudge only runs for the first, partial-load message, not for the
				// final stage-100 one.
				if (loaded <= 20)
				{
					scrollALittleView();
				}
			}
			else
			{
				// Dismiss the Dialog
				if (progressDialog != null && progressDialog.isShowing())
				{
					// The field is cleared after dismissing so later checks against null skip the
					// already closed dialog.
					progressDialog.dismiss();
					progressDialog = null;
				}
				updateViews();
			}
		}
	};

	/**
	 * Builds the screen in three phases: layout choice, WebView setup, then the data load behind a
	 * progress dialog.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitleFromActivityLabel(R.id.title_text);

		// Large screens use tablet layouts in portrait. Every landscape case uses the single
		// landscape layout whether or not ads are off, so the ad container is filled only in
		// portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			// on a large screen device ...
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// IAPHelper.getAdFree decides between the ad and no-ad portrait layouts. layout_ad
				// only exists as a visible target in the ad variant.
				if (!IAPHelper.getAdFree(this))
				{
					setContentView(R.layout.activity_silverprices_tablet);
					LinearLayout layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
					layout_ad.setVisibility(View.VISIBLE);
					String pubID = "YOUR_AD_UNIT_ID";
					setupAdView(layout_ad, pubID);
				}
				else
				{
					setContentView(R.layout.activity_silverprices_tablet_noad);
				}

			}
			else
			{
				// No ad view is set up on this path.
				setContentView(R.layout.activity_silverprices_landscape);
			}

		}
		else
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if (!IAPHelper.getAdFree(this))
				{
					setContentView(R.layout.activity_silverprices);
					LinearLayout layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
					layout_ad.setVisibility(View.VISIBLE);
					String pubID = "YOUR_AD_UNIT_ID";
					setupAdView(layout_ad, pubID);
				}
				else
				{
					setContentView(R.layout.activity_silverprices_noad);
				}

			}
			else
			{
				setContentView(R.layout.activity_silverprices_landscape);
			}
		}

		((TextView) findViewById(R.id.silverprice_title)).setText("Silver Price");
		
		WebView webView = (WebView) findViewById(R.id.silverprice_webview);
		// Colour 0 is fully transparent, so the page's black body background shows through.
		webView.setBackgroundColor(0);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// An initial scale of 100 percent, together with overview mode and the wide viewport,
		// sizes the page that formatHTMLContent builds to the pixel widths it computes from the
		// display.
		webView.setInitialScale(100);
		webView.getSettings().setUserAgentString(HelperUtils.randomUserAgent());
		// setDisplayZoomControls only exists from Honeycomb on. The version check keeps older
		// devices from calling it, and @TargetApi allows the reference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.getSettings().setDisplayZoomControls(false);
		}
		// The view stays hidden until updateViews has loaded HTML into it and made it visible.
		webView.setVisibility(View.INVISIBLE);
		// The client only logs page start and finish. Because a client is set, link taps in the
		// page load inside this WebView.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				Log.i("ON PAGE FINISHED @@@@:", "called");
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Log.i("ON PAGE STARTED @@@@:", "called");

			}
		});

		ActivityHelper.checkShortcutFeatureCompatibility(this);

		// google analytics
		setupGoogleAnalytics();

		// A dialog left from an earlier run is closed first, so only one progress dialog is ever
		// tracked.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		// The dialog is indeterminate and cancelable, so the user can back out while the download
		// runs.
		progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);
		// Starts the fetch off the UI thread. Results come back through the handler.
		new UpdateDataTask().execute();

		// footer text
		TextView title_text = (TextView) findViewById(R.id.footer);
		// Turns each match of the footer pattern into a link by prefixing it with the given
		// scheme-and-host string.
		Linkify.addLinks(title_text, Pattern.compile("Kitco.com"), "http://www.");

		setupAboutDialog();
	}

	/**
	 * Repeats the layout choice and WebView setup from onCreate for the new configuration, then
	 * starts a fresh load. Unlike onCreate, it sets no user agent, no WebViewClient and no about
	 * dialog.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onConfigurationChanged(Configuration newConfig)
	{   
	    // Reset to 0 so updateData passes its loaded < 100 check and runs the fetch again for the
	    // new layout.
	    loaded = 0;
	    super.onConfigurationChanged(newConfig);
	    setTitleFromActivityLabel(R.id.title_text);  
	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
	    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    	{
	    		if (!IAPHelper.getAdFree(this))
	    		{
	    			setContentView(R.layout.activity_silverprices_tablet);
	    			LinearLayout layout_ad = (LinearLayout)findViewById(R.id.layout_ad);
	    			layout_ad.setVisibility(View.VISIBLE);
	    			String pubID = "YOUR_AD_UNIT_ID";
	    			setupAdView(layout_ad, pubID);
	    		}
	    		else
	    		{
	    			setContentView(R.layout.activity_silverprices_tablet_noad);
	    		}

	    	}
	    	else
	    	{
	    		setContentView(R.layout.activity_silverprices_landscape);
	    	}
	    	
	    } 
	    else
	    {
	    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    	{
	    		if (!IAPHelper.getAdFree(this))
	    		{
		    		setContentView(R.layout.activity_silverprices);
		    		LinearLayout layout_ad = (LinearLayout)findViewById(R.id.layout_ad);
	    			layout_ad.setVisibility(View.VISIBLE);
	    			String pubID = "YOUR_AD_UNIT_ID";
	    			setupAdView(layout_ad, pubID);
	    		}
	    		else
	    		{
	    			setContentView(R.layout.activity_silverprices_noad);
	    		}

	    	}
	    	else
	    	{
	    		setContentView(R.layout.activity_silverprices_landscape);
	    	}
	    }


	    ((TextView) findViewById(R.id.silverprice_title)).setText("Silver Price");
	    // setup webview

	    WebView webView = (WebView) findViewById(R.id.silverprice_webview);
	    webView.setBackgroundColor(0); // transparent
	    webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setInitialScale(100);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
	    	webView.getSettings().setDisplayZoomControls(false);
	    }
	    // Hidden again because the new layout's WebView is empty until the reload finishes.
	    webView.setVisibility(View.INVISIBLE);

	    ActivityHelper.checkShortcutFeatureCompatibility(this);
	    
	    //google analytics
		setupGoogleAnalytics();

	    // The old dialog belongs to the replaced content, so it is closed before a new one is
	    // shown.
	    if (progressDialog != null && progressDialog.isShowing())
	    {
	    	progressDialog.dismiss();
	    	progressDialog = null;
	    }

	    progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);
	    new UpdateDataTask().execute();
	    
		//footer text
		TextView title_text = (TextView)findViewById(R.id.footer);
		Linkify.addLinks(title_text, Pattern.compile("Kitco.com"), "http://www.");
	}

	/*
	 * Start the analytics tracker and hook up the header buttons.
	 */
	private void setupGoogleAnalytics()
	{
		// Starts the tracker in the background, passing this activity as the context for
		// tracker.start.
		new StartGATrackerTask().execute(this);
		// Also fetches the application-level tracker for the GLOBAL_TRACKER name. The header
		// buttons below report page views through the tracker field instead.
		newTracker = ((PreciousMetalTrackerApp) getApplication())
				.getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);

		ImageButton homeButton = (ImageButton) findViewById(R.id.home_btn);
		// Buttons are looked up after setContentView, so this method must run after a layout has
		// been set.
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickHome(v);
				// The page view is sent on a background task after navigation has already been
				// requested.
				new TrackPageviewTask().execute("/silverPricePage/backHomeScreen");
			}
		});

		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickRefresh(v);
				new TrackPageviewTask().execute("/silverPricePage/refresh");
			}
		});
	}

//	 onDestroy() method stops the Analytics tracker
	  @Override
	  protected void onDestroy () {
	    super.onDestroy();
	    
	    // Closing the dialog here keeps it from outliving the activity's window.
	    if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	    try
	    {
		    // tracker may still be null if the start task never ran. Any exception from stop is
		    // only printed.
		    if (tracker != null)
		    {
		    	tracker.stop();
		    }
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	  }

	/*
	 * Update Button
	 */

	public void onClickRefresh(View v)
	{
		// cache

		Cache.resetSilverLastRunTime();

		// Reopens this same activity class. The cache reset just above makes the next updateData
		// treat the data as stale and download again.
		Intent intent = new Intent(this, this.getClass());
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of this screen in
		// the task, rather than stacking a second copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/*
	 * Inner class to get table data from webpage.
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Runs the whole fetch-and-parse on the AsyncTask worker thread. It returns nothing
		 * because results go through Cache and the handler.
		 */
		@Override
		protected Void doInBackground(Void... nothing)
		{
			// Every UI change that follows comes from handler messages posted inside updateData.
			updateData();
			return null;
		}
	}
	
	/*
	 * Inner class to track a scroll event.
	 */
	public class TrackEventTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Sends one fixed scroll event with value 0 and dispatches it at once. Failures, including
		 * a null tracker, are caught and printed.
		 */
		@Override
		protected Void doInBackground(Void... nothing)
		{
			try
			{
				// This is the way to track events
				tracker.trackEvent("ScrollView","OnClick","User scroll the view",0);
				// Dispatching here pushes the queued hit immediately instead of waiting for a
				// later dispatch.
				tracker.dispatch();
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
			
			return null;
		}
	}
	/*
	 * Track a page view
	 */
	  public class TrackPageviewTask extends AsyncTask<String, String, String> {
	    /**
	     * Takes the page path as its first argument. The empty string it returns is not used by
	     * any caller in this class.
	     */
	    @Override
	    protected String doInBackground(String... what) {
	      // This is the way to track pageviews
	    	try
	    	{
	      // Reads only what[0], so it must be executed with at least one path.
	      tracker.trackPageView(what[0]);
	      tracker.dispatch();
	    	}
	    	catch (Exception e)
	    	{
	    	    e.printStackTrace();
	    	}
	      return "";
	    }
	  }


	/*
	 * This is handled through the AsyncTask, so that a spinner displays and
	 * users have the ability to press back or cancel. At the end, we execute
	 * updateViews()
	 */

	private void updateData()
	{

		// Skips the fetch when stage 100 is already reached. The message below is still sent, so
		// the handler rebuilds the views from the cache.
		if (loaded < 100)
		{

			boolean cacheExpired = false;
			try
			{

				// fetch data with cache
				if (Cache.isSilverLastRunTimeExpired(1))
				{
					// The run time is stamped before the download, so it is set whether or not the
					// fetch that follows succeeds.
					cacheExpired = true;
					Cache.setCurrentSilverRunTime();
				}

				// When the cache has not expired, updateTable does nothing and the views show the
				// table already held in Cache.
				updateTable(cacheExpired);
				// Only reached if updateTable did not throw. A thrown exception leaves loaded at 0
				// or 20, and the handler then keeps or dismisses the dialog accordingly.
				loaded = 100;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Always posted, even after an exception, so the handler can show either the data or the
		// connection toast.
		handler.sendMessage(Message.obtain());
	}

	/*
	 * Force webview to move its scroll position.
	 */
	private void scrollALittleView()
	{
		// Looks the view up each time because a configuration change replaces it.
		WebView webView = (WebView) findViewById(R.id.silverprice_webview);
		// Moves the page one pixel down and straight back, leaving the scroll position at the top.
		webView.scrollTo(0, 1);
		webView.scrollTo(0, 0);
	}

	/*
	 * Update the table views
	 */
	private void updateViews()
	{

		// layout elements
		int[] ids_title ={ R.id.bidask_label, R.id.lowhigh_label, R.id.change_label,
				R.id.monthchange_label, R.id.yearchange_label};

		String[] data_labels ={ "Bid/Ask", "Low/High",
				"Change", "30Days", "1Year"};

		int[] ids_labels ={ R.id.market_status, R.id.market_time,
				R.id.time, R.id.bid, R.id.ask, R.id.low, R.id.high, R.id.change,
				R.id.change_percent, R.id.monthchange, R.id.monthchange_percent, R.id.yearchange,
				R.id.yearchange_percent};

		int[] chart_labels ={ R.id.chart_3day, R.id.chart_nyspot, R.id.chart_30day,
				R.id.chart_60day,  R.id.chart_6month, R.id.chart_1year, R.id.chart_5year, 
				R.id.chart_10year};

		// test data buffer for potential no data
		Integer isdata_table = 0;
		Integer isdata_nodatastring = 0;
		// Checks the 13 table slots. A single non-null slot counts as data.
		for (int n = 0; n < 13; n++)
		{
			if (Cache.silver_table_data[n] != null)
			{
				isdata_table = 1;
			}
		}
		// The toast only appears after the final stage. An empty table at an earlier stage falls
		// through to the HTML branch instead.
		if (isdata_table == 0 && loaded == 100)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG).show();
		}
		else
		{
			// set data for webview
			String dataHTML = formatHTMLContent(Cache.silver_table_data,Cache.silver_table_data,"SILVER");
			// Loading is wrapped so a missing WebView in the current layout only prints a trace.
			try
			{
				WebView webView = (WebView)findViewById(R.id.silverprice_webview);
				webView.loadDataWithBaseURL(null, dataHTML, "text/html", "utf-8", null);
				webView.setVisibility(View.VISIBLE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Format HTML content for the webview
	 * 
	 * @param table_data
	 * @param chart_urls
	 * @param metalName
	 * @return
	 */
	private String formatHTMLContent(String[] table_data, String[] chart_urls, String metalName)
	{
		// Builds one HTML page: a header with no-cache meta tags and a black style, then a
		// two-column table of prices and a coin image, then one row per chart.
		StringBuffer output = new StringBuffer();
		
		output.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width; initial-scale=1\" /><meta http-equiv=\"cache-control\" content=\"max-age=0\" /><meta http-equiv=\"cache-control\" content=\"no-cache\" /><meta http-equiv=\"expires\" content=\"0\" /><meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" /><meta http-equiv=\"pragma\" content=\"no-cache\" /><STYLE type=\"text/css\">body {background-color: #000000; color: #ffffff} a {text-decoration:none}</STYLE></head><body link=\"#2ECCFA\">");
		
		// Expects at least 13 entries in the order that updateTable fills them, from market status
		// at 0 to one-year percent at 12.
		String market_status = table_data[0];
		String opens_in = table_data[1];
		String last_update_timestamp = table_data[2];
		String bid = table_data[3];
		String ask = table_data[4];
		String low = table_data[5];
		String high = table_data[6];
		String change_value = table_data[7];
		String change_percent = table_data[8];
		String thirtydaychg_value = table_data[9];
		String thirtydaychg_percent = table_data[10];
		String oneyrchg_value = table_data[11];
		String oneyrchg_percent = table_data[12];
		
		// Bid and ask are bolded after updateTable has passed them through
		// HelperUtils.atLeastCharacters.
		bid = "<b>"+ bid + "</b>";
		ask = "<b>"+ ask + "</b>";
		
		// Only the exact strings "MARKET IS OPEN" and "MARKET IS CLOSED" get a colour. Any other
		// value is inserted as it is.
		market_status = colorizeMarketStatus(market_status);
		
		change_value = colorizeChange(change_value);
		change_percent = colorizeChange(change_percent);
		
		thirtydaychg_percent = colorizeChange(thirtydaychg_percent);
		thirtydaychg_value = colorizeChange(thirtydaychg_value);
		
		oneyrchg_percent = colorizeChange(oneyrchg_percent);
		oneyrchg_value = colorizeChange(oneyrchg_value);
		
		// calculate width
		Display display = getWindowManager().getDefaultDisplay();
		// The table takes 90 percent of the display width. For example, 480 pixels gives 432.
		int swidth = (int) (display.getWidth() * 0.9);
		// The coin image is 30 percent of the table width, so 432 gives 129 pixels. An 800-pixel
		// display gives 720 and 216, which is then capped to 188.
		int imgSize = (int) (swidth * 0.3);
		if (imgSize > 188)
		{
			imgSize = 188;
		}
		// The coin image is square, using the same size for width and height.
		String silverimgurl =  "<img src=\"file:///android_asset/silvercoin.png\" width=" + imgSize +" height=" + imgSize + " />";
		
		// The left cell nests a 270-pixel table of status, time and the three value pairs. The
		// right cell holds the coin image.
		String data = "<p align=\"center\"><table style=\"width:"+swidth+"px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"5\" cellspacing=\"5\"><tbody><tr>"
		+ "<td style=\"width:50%;\"><table style=\"width:270px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tbody><tr><td colspan=\"3\" rowspan=\"1\">"
		+ market_status
		+ "</td></tr><tr><td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"
		+ opens_in
		+ "</td></tr><tr><td colspan=\"3\" rowspan=\"1\" align=\"undefined\" valign=\"undefined\">"
		+ last_update_timestamp
		+ "</td></tr><tr><td style=\"text-align: left; vertical-align: middle;\">Bid/Ask</td><td style=\"font-size: 130%; text-align: right; vertical-align: middle;\">"
		+ bid
		+ "</td><td style=\"font-size: 130%; text-align: right;\">"
		+ ask
		+ "</td></tr><tr><td style=\"text-align: left;\">Low/High</td><td style=\"text-align: right;\">"
		+ low
		+ "</td><td style=\"text-align: right;\">"
		+ high
		+ "</td></tr><tr><td style=\"text-align: left;\">Change</td><td style=\"text-align: right;\">"
		+ change_value
		+ "</td><td style=\"text-align: right;\">"
		+ change_percent
		+ "</td></tr>"
		+ "<tr><td style=\"text-align: left;\">30Days</td><td style=\"text-align: right;\">"
		+ thirtydaychg_value
		+ "</td><td style=\"text-align: right;\">"
		+ thirtydaychg_percent
		+ "</td></tr>"
		+ "<tr><td style=\"text-align: left;\">1Year</td><td style=\"text-align: right;\">"
		+ oneyrchg_value
		+ "</td><td style=\"text-align: right;\">"
		+ oneyrchg_percent
		+ "</td></tr>"
		+ "</tbody></table></td><td></td><td style=\"text-align: center; vertical-align: top; width: 50%;\">"+silverimgurl+"</td></tr>";
		
		output.append(data);
		
		// The incoming second argument is replaced by a new 13-slot array, so the charts always
		// come from the fixed URLs below, whatever was passed in.
		chart_urls = new  String[13];
		
          // cache-busting query appended to each chart url
          String random = "?0." + Long.toString(new Random().nextLong());
          
        // Each URL gets the same random query suffix, built once per page, so each rebuild asks
        // for different image URLs.
        chart_urls[0] = "http://www.kitco.com/images/live/silver.gif" + random;
        chart_urls[1] = "http://www.kitco.com/images/live/nysilver.gif" + random;
        chart_urls[2] = "http://www.kitco.com/LFgif/ag0030lnb.gif" + random;
        chart_urls[3] = "http://www.kitco.com/LFgif/ag0060lnb.gif" + random;
        chart_urls[4] = "http://www.kitco.com/LFgif/ag0182nyb.gif" + random;
        chart_urls[5] = "http://www.kitco.com/LFgif/ag0365nyb.gif" + random;
        chart_urls[6] = "http://www.kitco.com/lfgif/ag0365lf_ma.gif" + random;
        chart_urls[7] = "http://www.kitco.com/lfgif/ag0730lf_ma.gif" + random;
        chart_urls[8] = "http://www.kitco.com/LFgif/ag1825nyb.gif" + random;
        chart_urls[9] = "http://www.kitco.com/lfgif/ag1825lf_ma.gif" + random;
        chart_urls[10] = "http://www.kitco.com/lfgif/ag2920lf_ma.gif" + random;
        chart_urls[11] = "http://www.kitco.com/LFgif/ag3650nyb.gif" + random;
        chart_urls[12] = "http://www.kitco.com/lfgif/ag3650lf_ma.gif" + random;
		
		Integer[] wh;
		
		// Each chart fills 95 percent of the display width, with its height scaled from the
		// chart's width-to-height ratio.
		wh = determineWidthHeight(630, 400);
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[0] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		// The second chart uses a flatter 630 by 250 ratio.
		wh = determineWidthHeight(630, 250);
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[1] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		// Charts 2 through 12 all reuse this 630 by 385 size.
		wh = determineWidthHeight(630, 385);
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[2] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[3] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[4] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[5] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[6] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[7] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[8] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[9] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[10] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[11] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		output.append("<tr><td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\"><img src=\""+ chart_urls[12] + "\" width=" + wh[0] +" height=" + wh[1] + " /></td></tr>");
		
		
		output.append("</tbody></table></p>");
		
		output.append("</body></html>");
		// trim removes only leading and trailing whitespace, and none is added, so the markup is
		// returned as built.
		return output.toString().trim();
	}

	/**
	 * Color up change based on negative, or positive
	 * 
	 * @param change_percent
	 * @return
	 */
	private String colorizeChange(String change_percent)
	{
		// Null and empty values are returned unchanged, with no span around them.
		if (change_percent != null && !"".equals(change_percent))
		{
			// A sign at the very start decides the colour: "+0.12" turns lime and "-0.0070" turns
			// red, while "(-0.042%)" starts with a parenthesis and is left uncoloured.
			if (change_percent.startsWith("+"))
			{
				change_percent = "<span style=\"color:lime\" >" + change_percent + "</span>";
			}
			else if (change_percent.startsWith("-"))
			{
				change_percent = "<span style=\"color:red\" >" + change_percent + "</span>";
			}
		}
		return change_percent;
	}

	/**
	 * Color up the market status text.
	 * 
	 * @param market_status
	 * @return
	 */
	private String colorizeMarketStatus(String market_status)
	{
		// The comparison is exact and case-sensitive against the strings that updateTable writes
		// into slot 0.
		if ("MARKET IS OPEN".equals(market_status))
		{
			market_status = "<span style=\"color:yellow\" >" + market_status + "</span>";
		}
		else if ("MARKET IS CLOSED".equals(market_status))
		{
			market_status = "<span style=\"color:red\" >" + market_status + "</span>";
		}
		return market_status;
	}

	/**
	 * Given a width and height of the chart, determine it's final shrunk width
	 * and height to fit on the device
	 * 
	 * @param w
	 *            width of chart
	 * @param h
	 *            height of chart
	 * @return w and h in an Integer array -- [w, h]
	 */
	private Integer[] determineWidthHeight(int w, int h)
	{
		// The given chart width is used only for the ratio. The returned width always comes from
		// the display.
		Integer[] wh = new Integer[2];
		Display display = getWindowManager().getDefaultDisplay();
		// 95 percent of a 480-pixel display gives 456.
		int swidth = (int) (display.getWidth() * 0.95);
		wh[0] = swidth;
		// The ratio is computed in double and then truncated: 400/630 times 456 is about 289.5, so
		// the height is 289.
		wh[1] = (int) (((double) h / w) * swidth);
		return wh;
	}

	/**
	 * Update the table data, via fetching HTML.
	 * 
	 * @throws Exception
	 */
	private void updateTable(boolean cacheExpired) throws Exception
	{
		// When the cache is still valid, this method leaves Cache.silver_table_data as it is.
		if (cacheExpired)
		{
			// Cleared first, so a failed download leaves every slot null and updateViews shows the
			// connection toast at stage 100.
			Cache.clearSilverTableData();
			// A response shorter than 50000 characters is treated like no response and triggers
			// the next attempt.
			String webpage =  HelperUtils.downloadHTML("http://www.kitcosilver.com/", 10);
			// download webpage - attempt HTTP, then try HTTPS
			if (webpage == null || webpage.length() < 50000)
			{
				webpage = HelperUtils.downloadHTML("http://www.kitcosilver.com/", 60);
			}
			// The last attempt repeats the same request over HTTPS.
			if (webpage == null || webpage.length() < 50000)
			{
				webpage = HelperUtils.downloadHTML("https://www.kitcosilver.com/", 60);
			}
			// Only a null or empty page is skipped. A short page from the final attempt is still
			// parsed.
			if (webpage == null || webpage.length() == 0)
			{
				// THIS WILL BE CAUGHT IN THE handler.sendMessage() regardless.
			}
			else
			{
				try
				{
				// enter data
				Integer start = webpage.indexOf("<!--LIVE SILVER SPOT PRICE TAG--> ");
				// If either marker is missing, indexOf returns -1 and substring throws. The catch
				// below then clears the table.
				Integer end = webpage.indexOf("<a style=\"COLOR: #333333;cursor:hand\" onClick=\"javascript:window.open('charts/24hoursspot.html','DailySilverChart','location=1,status=1,scrollbars=1,width=700,height=570')\">");
				// Parsing works only inside this slice, so every later indexOf is relative to it.
				String data = webpage.substring(start, end);
				// replace
				data = data.replaceAll("\t", "");
				data = data.replaceAll("\n", "");
				String changeData = "";
				Integer index, stop;
				start = 0;
				end = 0;
				// Any "OPEN" anywhere in the slice marks the market open. Otherwise it is marked
				// closed.
				if (data.contains("OPEN"))
				{
					Cache.silver_table_data[0] = "MARKET IS OPEN";
				}
				else
				{
					Cache.silver_table_data[0] = "MARKET IS CLOSED";
				}
				// Each search starts from the previous marker or stop position, so the fields must
				// appear in this order in the page.
				start = data.indexOf("SPOT MARKET");
				index = data.indexOf("<TD class='marketstime' align='middle'>", start);
				stop = data.indexOf("</TD>", index);
				// Takes the text from 40 characters past the start of the time cell tag up to the
				// next </TD>, trimmed.
				Cache.silver_table_data[1] = data.substring(index + 40,stop).trim();
	
				// time
				index = data.indexOf("<b>", data.indexOf("<!--THE DATE TAG-->"));
				// Skips the three characters of "<b>" and stops at "</b>".
				stop = data.indexOf("</b>", index);
				Cache.silver_table_data[2] = data.substring(index + 3,stop).trim();
	
				// Bid / Ask
				// <TR class="spot" bgColor='#000000'>
				index = data.indexOf("<TR class=\"spot\" bgColor='#f1f1f1'>", data.indexOf("<!--THE BID ASK TAG-->", stop));
				// Bid is taken from 85 characters past the spot row tag up to the next </font>.
				// Ask follows after the next empty-colour font tag.
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				Cache.silver_table_data[3] = HelperUtils.atLeastCharacters(data.substring((index + 85), stop).trim(), 12);
				index = data.indexOf("<fontcolor=''>", stop);
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				Cache.silver_table_data[4] = HelperUtils.atLeastCharacters(data.substring((index + 14), stop).trim(), 12);
	
				// Low / High
				index = data.indexOf("<fontcolor=''>", data.indexOf("<TD>Low/High</TD>", stop));
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				Cache.silver_table_data[5] = data.substring((index + 14), stop).trim();
				index = data.indexOf("<fontcolor=''>", stop);
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				Cache.silver_table_data[6] = data.substring((index + 14), stop).trim();
	
				// Change
				// <TD>Change</TD>
				// <TD class='spot' style="COLOR: gold" bgColor='#000000' align='middle'><font
				// color='gold'>-0.0070</font></TD>
				// <TD class='spot' style="COLOR: gold" bgColor='#000000' align='middle'><font
				// color='gold'>(-0.042%)</font></TD>
				index = data.indexOf("<fontcolor='", data.indexOf("<TD>Change</TD>", stop));
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				changeData = data.substring((index + 12), stop);
				// index+12 lands just after "<fontcolor='", so the text begins with the colour
				// name. "green'>+0.12" loses 7 characters and gives "+0.12", while "red'>-0.0070"
				// loses 5 and gives "-0.0070".
				if (changeData.startsWith("gr"))
				{
					changeData = changeData.substring(7);
				}
				else
				{
					changeData = changeData.substring(5);
				}
				// Slots 7 and 8 hold the daily change value and percent, 9 and 10 the 30-day pair,
				// and 11 and 12 the one-year pair.
				Cache.silver_table_data[7] = changeData;
				index = data.indexOf("<fontcolor='", stop);
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				changeData = data.substring((index + 12), stop);
				if (changeData.startsWith("gr"))
				{
					changeData = changeData.substring(7);
				}
				else
				{
					changeData = changeData.substring(5);
				}
				Cache.silver_table_data[8] = changeData;
				
				// Change - 30 days
				index = data.indexOf("<fontcolor='", data.indexOf("<TD>30DayChg</TD>", stop));
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				String thirtychangeData = data.substring((index + 12), stop);
				if (thirtychangeData.startsWith("gr"))
				{
					thirtychangeData = thirtychangeData.substring(7);
				}
				else
				{
					thirtychangeData = thirtychangeData.substring(5);
				}
				// Same colour-prefix stripping as the daily change, applied to the 30-day value.
				Cache.silver_table_data[9] = thirtychangeData;
				index = data.indexOf("<fontcolor='", stop);
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				String thirtychangeData_percent = data.substring((index + 12), stop);
				if (thirtychangeData_percent.startsWith("gr"))
				{
					thirtychangeData_percent = thirtychangeData_percent.substring(7);
				}
				else
				{
					thirtychangeData_percent = thirtychangeData_percent.substring(5);
				}
				Cache.silver_table_data[10] = thirtychangeData_percent;
	
				// Change- 1 year
				index = data.indexOf("<fontcolor='", data.indexOf("<TD>1YearChg</TD>", stop));
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				String onechangeData = data.substring((index + 12), stop);
				if (onechangeData.startsWith("gr"))
				{
					onechangeData = onechangeData.substring(7);
				}
				else
				{
					onechangeData = onechangeData.substring(5);
				}
				Cache.silver_table_data[11] = onechangeData;
				index = data.indexOf("<fontcolor='", stop);
				stop = data.indexOf("</font>", index);
				// <fontcolor=''>
				String onechangeData_percent = data.substring((index + 12), stop);
				if (onechangeData_percent.startsWith("gr"))
				{
					onechangeData_percent = onechangeData_percent.substring(7);
				}
				else
				{
					onechangeData_percent = onechangeData_percent.substring(5);
				}
				Cache.silver_table_data[12] = onechangeData_percent;
				
				// table data parsed, refresh the views
				loaded = 20;
				// Shows the parsed table at stage 20 before updateData moves to 100 and posts
				// again.
				handler.sendMessage(Message.obtain());
	
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure while parsing clears the whole table, so a partly filled array
					// is never shown.
					Cache.clearSilverTableData();
				}
			} // end webpage != null
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	/*
	 * Inner class to start the analytics tracker.
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void>
	{
		/**
		 * Runs the tracker start on a worker thread. Any exception is printed and leaves tracker
		 * as it was.
		 */
		@Override
		protected Void doInBackground(Activity... what)
		{
			// GOOGLE ANALYTICS INITIALIZE
			try
			{
				// getInstance returns the library's shared tracker, which is stored in the
				// activity's field for the other tasks.
				tracker = GoogleAnalyticsTracker.getInstance();
				// Starts tracking with the property ID and the activity passed in as the first
				// argument.
				tracker.start("UA-XXXXXXXX-X", what[0]);
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
			return null;
		}
	}
}
