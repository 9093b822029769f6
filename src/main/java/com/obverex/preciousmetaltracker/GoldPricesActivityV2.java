/*
 * Shows a live gold price screen. It picks a layout by screen size, orientation and ad-free
 * status, then downloads a web page in a background task. It cuts thirteen price fields out of
 * that page into Cache.gold_table_data and renders them, with a set of remote chart images, as
 * generated HTML in a WebView. The loaded field and a main-thread Handler tie the stages together:
 * the background work raises loaded to 20 after parsing and to 100 when done, posting a message
 * each time, and the Handler dismisses the progress dialog and redraws according to that value.
 * onConfigurationChanged repeats the layout, WebView and fetch setup that onCreate performs, and
 * small AsyncTasks send analytics hits through a tracker that another AsyncTask starts.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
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
 * Extends DashboardActivity, whose onClickHome, setupAdView, setTitleFromActivityLabel and
 * setupAboutDialog it calls; every view is looked up again after each setContentView, so no view
 * references are kept in fields.
 */
public class GoldPricesActivityV2 extends DashboardActivity {
	static final boolean DEBUG = false;
	
	/**
	 * Set by StartGATrackerTask on a background thread and read by the tracking tasks and
	 * onDestroy; it stays null until that task has run, onDestroy checks for null, and the
	 * tracking tasks catch any exception.
	 */
	private GoogleAnalyticsTracker tracker;
    /**
     * Kept so the Handler, onDestroy or a later setup call can dismiss it; reset to null after
     * dismissal so the isShowing checks skip it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Load stage shared between the background task and the main thread: 0 before data, 20 once
     * updateTable has parsed the table, 100 once updateData finishes; onConfigurationChanged
     * resets it to 0. The Handler reads it when a message is handled, not when it was sent, so a
     * message posted at 20 may be handled after it has reached 100.
     */
    private Integer loaded = 0;
	
	/**
	 * Built as a field initializer on the main thread, so it uses that thread's Looper and
	 * handleMessage runs there; background code reaches the views only through sendMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message what) {			
			// Below 100 the fetch is still in progress; at 100 the else branch only dismisses the
			// dialog and redraws.
			if(loaded < 100) {			
				// fill the progress bar
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.setProgress(100);						        			
			    }			

				// hide the progress dialog once the table data is in
				if(loaded >= 20) {
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog=null;
				    }
				}

		        // set the main display
		        updateViews();
				
				// scroll a little bit to refresh the screen
				if(loaded <= 20) scrollALittleView();
			} else {
				// hide the progress dialog
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog=null;
				}

				// set the main display
                updateViews();
			}
		}
	};

	/**
	 * Builds the screen, then starts the fetch; the progress dialog is shown before UpdateDataTask
	 * starts so the Handler has a dialog to fill and dismiss. TargetApi only silences the lint
	 * check for setDisplayZoomControls, which the SDK check below guards at run time.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void		onCreate(Bundle instance) {
		super.onCreate(instance);

        setTitleFromActivityLabel(R.id.title_text);

        // check to see what device it is.
        // check to see what the orientation are for the device
        if( (getResources().getConfiguration().screenLayout 
            & Configuration.SCREENLAYOUT_SIZE_MASK) == 
            Configuration.SCREENLAYOUT_SIZE_LARGE)
        { 
            // on a large screen device ...
            // get the orientation...
            if(getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_PORTRAIT)
            { 
                // in portrait
                if(!IAPHelper.getAdFree(this))
                {
                    setContentView(R.layout.activity_goldprices_tablet);

                    // get the LinearLayout for the ad-view
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
                    // The ad container is made visible and filled by setupAdView only on the
                    // ad-supported portrait layouts; the landscape layout gets no ad on any screen
                    // size.
                    layout.setVisibility(View.VISIBLE);
                    setupAdView(layout, "ca-app-pub-0000000000000000/0000000000");
                }
                else
                {
                    setContentView(R.layout.activity_goldprices_tablet_noad);
                }
            } 
            else
            { 
                // in landscape
                setContentView(R.layout.activity_goldprices_landscape);
            }   
        }
        else
        { 
            // on any other screen size ...
            // get the orientation...
            if(getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_PORTRAIT)
            { 
                // in portrait
                if(!IAPHelper.getAdFree(this))
                {
                    setContentView(R.layout.activity_goldprices);

                    // get the LinearLayout for the ad-view
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
                    layout.setVisibility(View.VISIBLE);
                    setupAdView(layout, "ca-app-pub-0000000000000000/0000000000");
                }
                else
                {
                    setContentView(R.layout.activity_goldprices_noad);
                }
            } 
            else
            { 
                // in landscape
                setContentView(R.layout.activity_goldprices_landscape);
            }   
        }

		// Every layout chosen above must contain goldprice_title, goldprice_webview, footer,
		// home_btn and refresh_btn, since they are used without null checks.
		TextView mytitle = (TextView)findViewById(R.id.goldprice_title);
		mytitle.setText("Gold Price");

		WebView myWebView = (WebView) findViewById(R.id.goldprice_webview);
		myWebView.setBackgroundColor(Color.TRANSPARENT);  // make the webview transparent
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        // No cache, so each render fetches the chart images again instead of showing old ones; the
        // random query suffix in formatHTMLContent works toward the same end at the URL level.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Together with wide viewport and overview mode, a 100 percent scale keeps the tables that
        // formatHTMLContent sizes from the display width fitting the screen.
        myWebView.setInitialScale(100);
        // setDisplayZoomControls exists only from Honeycomb, so older devices skip the call; pinch
        // zoom stays available through the built-in zoom setting.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myWebView.getSettings().setDisplayZoomControls(false);
        }
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
		// The user agent comes from HelperUtils.randomUserAgent and applies to requests the
		// WebView itself makes, such as the chart images.
		myWebView.getSettings().setUserAgentString(HelperUtils.randomUserAgent());
		// Kept hidden until updateViews has loaded generated HTML into it.
		myWebView.setVisibility(View.INVISIBLE);

        // Only logs page start and finish; having a WebViewClient set also keeps link taps loading
        // inside this WebView rather than going to a browser.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("ON PAGE FINISHED @@@@:", "called");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ON PAGE STARTED @@@@:", "called");
            }
        });

		ActivityHelper.checkShortcutFeatureCompatibility(this);

        // GOOGLE ANALYTICS SETUP
        setupGoogleAnalytics();

		// show progress
		if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog = null; }
		// Any earlier dialog is dismissed first so only one is tracked. The two true arguments
		// make it indeterminate and cancelable, so Back can close it while the fetch continues.
		progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);

        // async task to update the data
        new UpdateDataTask().execute((Void)null);

        // footer link, then the about dialog
        TextView title_text = (TextView)findViewById(R.id.footer);
        // Linkify turns each match of the pattern in the footer into a link whose target is the
        // scheme string followed by the matched text.
        Pattern KitcoPattern = Pattern.compile("Kitco.com");
        String KitcoScheme = "http://www.";
        Linkify.addLinks(title_text, KitcoPattern, KitcoScheme);
        setupAboutDialog();
	}

	/**
	 * Runs when the activity handles the configuration change itself instead of being recreated.
	 * It rebuilds what onCreate built, because setContentView replaces all views, and resets
	 * loaded so updateData takes its fetch path again. Unlike onCreate, it sets no user agent,
	 * WebViewClient or about dialog on the new views.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onConfigurationChanged(Configuration newConfig)
	{
        // Reset before the new dialog and UpdateDataTask so the Handler treats the coming messages
        // as a fresh load; whether a download happens still depends on Cache expiry.
        loaded = 0;
		
		super.onConfigurationChanged(newConfig);

        setTitleFromActivityLabel(R.id.title_text);

        // check to see what device it is.
        // check to see what the orientation are for the device
        if( (getResources().getConfiguration().screenLayout 
            & Configuration.SCREENLAYOUT_SIZE_MASK) == 
            Configuration.SCREENLAYOUT_SIZE_LARGE)
        { 
            // on a large screen device ...
            // get the orientation...
            if(getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_PORTRAIT)
            { 
                // in portrait
                if(!IAPHelper.getAdFree(this))
                {
                    setContentView(R.layout.activity_goldprices_tablet);

                    // get the LinearLayout for the ad-view
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
                    layout.setVisibility(View.VISIBLE);
                    setupAdView(layout, "ca-app-pub-0000000000000000/0000000000");
                }
                else
                {
                    setContentView(R.layout.activity_goldprices_tablet_noad);
                }
            } 
            else
            { 
                // in landscape
                setContentView(R.layout.activity_goldprices_landscape);
            }   
        }
        else
        { 
            // on any other screen size ...
            // get the orientation...
            if(getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_PORTRAIT)
            { 
                // in portrait
                if(!IAPHelper.getAdFree(this))
                {
                    setContentView(R.layout.activity_goldprices);

                    // get the LinearLayout for the ad-view
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
                    layout.setVisibility(View.VISIBLE);
                    setupAdView(layout, "ca-app-pub-0000000000000000/0000000000");
                }
                else
                {
                    setContentView(R.layout.activity_goldprices_noad);
                }
            } 
            else
            { 
                // in landscape
                setContentView(R.layout.activity_goldprices_landscape);
            }   
        }

		TextView mytitle = (TextView)findViewById(R.id.goldprice_title);
		mytitle.setText("Gold Price");

		// The new WebView inflated by setContentView gets the same scale, zoom and cache settings
		// as in onCreate, since the old instance's settings do not carry over.
		WebView myWebView = (WebView) findViewById(R.id.goldprice_webview);
		myWebView.setBackgroundColor(Color.TRANSPARENT);  // make the webview transparent
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.setInitialScale(100);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myWebView.getSettings().setDisplayZoomControls(false);
        }
		myWebView.setVisibility(View.INVISIBLE);

        // Needed again because the home and refresh buttons are new views without listeners; it
        // also starts another tracker task.
        setupGoogleAnalytics();

		ActivityHelper.checkShortcutFeatureCompatibility(this);

        // show progress
        if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.dismiss(); progressDialog=null; } 
        // Same dialog and fetch sequence as onCreate, so the redraw stages repeat for the new
        // layout.
        progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);

        // async task to update the data
        new UpdateDataTask().execute((Void)null);

        // footer link
        TextView title_text = (TextView)findViewById(R.id.footer);
        Pattern KitcoPattern = Pattern.compile("Kitco.com");
        String KitcoScheme = "http://www.";
        Linkify.addLinks(title_text, KitcoPattern, KitcoScheme);
	}

    /**
     * Starts the tracker in the background and takes the global tracker from the application
     * object into newTracker. It then binds the home and refresh buttons, each click sending a
     * pageview path through TrackPageviewTask after the button's action.
     */
    private void setupGoogleAnalytics()
    {
        // GOOGLE ANALYTICS
        new StartGATrackerTask().execute(this);
        PreciousMetalTrackerApp application = (PreciousMetalTrackerApp) getApplication();
        newTracker = application.getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);

        ImageButton backToHomeBtn = (ImageButton)findViewById(R.id.home_btn);
        backToHomeBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                onClickHome(v);

                // Runs after onClickHome; the task catches any exception, so a tracker that is not
                // yet started only drops the hit.
                new TrackPageviewTask().execute("/goldPricePage/backHomeScreen");
            }
        });

        ImageButton refreshBtn = (ImageButton)findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                // onClickRefresh starts the activity anew; the pageview task is still launched
                // afterwards from this instance.
                onClickRefresh(v);

                new TrackPageviewTask().execute("/goldPricePage/refresh");
            }
        });
    }

	/**
	 * Dismisses the dialog because a dialog still attached to a destroyed activity leaks its
	 * window; stopping the tracker is wrapped so a failure there does not interrupt teardown.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
		
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		
		try {
			if(tracker!=null) tracker.stop();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }	

	/**
	 * Resets the gold run time in Cache so that the expiry check in updateData can force a
	 * download. It then starts this activity class with CLEAR_TOP, and the new onCreate shows the
	 * dialog and runs UpdateDataTask.
	 */
	@Override
	public void onClickRefresh(View v) {
        // reset the gold cache time
        Cache.resetGoldLastRunTime();

        // refresh screen
		Intent intent = new Intent(this, this.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
		
	// fetch fresh data if the cache expired, then refresh the screen
	private void		updateData() {
        // Runs on the UpdateDataTask thread. Below 100: if Cache reports the gold run time expired
        // (checked with argument 2), the current time is recorded and updateTable downloads;
        // otherwise updateTable does nothing and the screen shows whatever Cache holds. Either way
        // a message is posted, so the Handler always gets a final redraw.
        if (loaded < 100)
        {
            boolean cacheExpired = false;
            if(Cache.isGoldLastRunTimeExpired(2))
            {
                cacheExpired = true;
                // Recorded before the download, so a failed download still counts as a fresh run
                // until the next expiry or a refresh.
                Cache.setCurrentGoldRunTime();
            }

            // update the table data
            updateTable(cacheExpired);
			
			loaded = 100;
        }
		
		// tell handler to update screen
		handler.sendMessage(Message.obtain());
	}

    /**
     * Scrolling one pixel down and back forces the WebView to redraw without moving the content;
     * the Handler does this only while loaded is at most 20.
     */
    private void scrollALittleView() {
    	WebView myWebView = (WebView) findViewById(R.id.goldprice_webview);
    	myWebView.scrollTo(0,1);
    	myWebView.scrollTo(0,0);
    }	
    
    private void updateViews() {
    	int [] labels_resourceid = {R.id.bidask_label
    			,R.id.lowhigh_label
    			,R.id.change_label
    			,R.id.monthchange_label
    			,R.id.yearchange_label};
    	
    	String [] labels_text = {"Bid/Ask"
    			,"Low/High"
    			,"Change"
    			,"30Days"
    			,"1Year"};     
  
    	int [] datas_resourceid = {R.id.market_status
    			,R.id.market_time
    			,R.id.time
    			,R.id.bid
    			,R.id.ask
    			,R.id.low
    			,R.id.high
    			,R.id.change
    			,R.id.change_percent
    			,R.id.monthchange
    			,R.id.monthchange_percent
    			,R.id.yearchange
    			,R.id.yearchange_percent};

        int gold_chart_resourceid[] = {R.id.chart_3day, R.id.chart_nyspot
                , R.id.chart_30day, R.id.chart_60day
                , R.id.chart_6month, R.id.chart_1year
                , R.id.chart_5year, R.id.chart_10year};
 
		// check if there is any data in the html table, if not, show a message
		Integer isdata_table = 0;
		// Data counts as present if any of the 13 slots is non-null; updateTable either fills them
		// or calls Cache.clearGoldTableData when parsing fails.
		for(int i= 0; i < 13; i++) {
			if(Cache.gold_table_data[i] != null) {
				isdata_table = 1;
			}
		}
		// The connection toast appears only at the final stage; at an earlier stage with no data,
		// the else branch still renders the page.
		if(isdata_table == 0 && loaded == 100) {
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
		    }
			Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG).show();			
		} else {
			// The same array is passed for both parameters; formatHTMLContent builds the chart
			// URLs itself.
			String s = formatHTMLContent(Cache.gold_table_data, Cache.gold_table_data, "GOLD");
			try {
				WebView myWebView = (WebView) findViewById(R.id.goldprice_webview);
				// Loading the generated string replaces any previous render; if this throws before
				// setVisibility, the catch only logs and the WebView stays hidden.
				myWebView.loadDataWithBaseURL (null, s, "text/html", "utf-8", null);

				myWebView.setVisibility(View.VISIBLE);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
    }
    
    /**
     * Builds the whole page as one HTML string: a head that asks for no caching and a black body,
     * then a two-column table with the 13 price fields on the left and a gold bar image on the
     * right, then one full-width row per chart. Indexes 0 to 12 of gold_table_data must follow the
     * order in which updateTable writes them.
     */
    private String formatHTMLContent(String gold_table_data[], String gold_charts_url[], String metal) {
    	StringBuffer output = new StringBuffer();
    	output.append("<html><head>"
    		      + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" 
    		      + "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1\" />"
    		      + "<meta http-equiv=\"cache-control\" content=\"max-age=0\" />"
    		      + "<meta http-equiv=\"cache-control\" content=\"no-cache\" />"
    		      + "<meta http-equiv=\"expires\" content=\"0\" />"
    		      + "<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />"
    		      + "<meta http-equiv=\"pragma\" content=\"no-cache\" />"    		      
    		      + "<STYLE type=\"text/css\">"
    		      + "body {"
    		      + "background-color: #000000;"
    		      + " color: #ffffff"
    		      + "}"    		      
    		      + " a {"
    		      + "text-decoration:none"
    		      + "}"
    		      + "</STYLE>"
    		      + "</head>"
    		      + "<body link=\"#2ECCFA\">"
    		      );
		
		String market_status = gold_table_data[0];
		String opens_in = gold_table_data[1];
		String last_update_timestamp = gold_table_data[2];
		String bid = gold_table_data[3];
		String ask = gold_table_data[4];
		String low = gold_table_data[5];
		String high =gold_table_data[6];
		String change_value = gold_table_data[7];
		String change_percent = gold_table_data[8];
		String thirtydaychg_value = gold_table_data[9];
		String thirtydaychg_percent = gold_table_data[10];
		String oneyrchg_value = gold_table_data[11];
		String oneyrchg_percent = gold_table_data[12];
		
	    // Bid and ask are bolded here, and the 130 percent font size in their cells below enlarges
	    // them further.
	    bid="<b>"+bid+"</b>";
	    ask="<b>"+ask+"</b>";
		
		// Colouring wraps each value in a span, so it must run before the values are placed into
		// the table HTML.
		market_status=colorizeMarketStatus(market_status);
		change_value=colorizeChange(change_value);
		change_percent=colorizeChange(change_percent);
		thirtydaychg_percent=colorizeChange(thirtydaychg_percent);
		thirtydaychg_value=colorizeChange(thirtydaychg_value);
		oneyrchg_percent=colorizeChange(oneyrchg_percent);
		oneyrchg_value=colorizeChange(oneyrchg_value);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		// The table is 90 percent of the display width and the gold bar image 30 percent of that,
		// capped at 188 pixels: a 480-pixel display gives 432 and 129, while a 1080-pixel display
		// gives 972 and 291, which is capped to 188.
		int swidth = (int) (display.getWidth()*.9);
        int imgSize = (int) (swidth*.3);
        if(imgSize > 188) {
            imgSize = 188;
        }
		String goldimgurl =  "<img src=\"file:///android_asset/goldbar.png" + "\"" + " width=" + imgSize +" height=" + imgSize +" />";
		
		// The inner price table has a fixed 270-pixel width; the outer row's three cells put it
		// and the image side by side, with an empty cell between them.
		String data1 = "<p align=\"center\">"
				+"<table style=\"width:" + swidth + "px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"5\" cellspacing=\"5\">"
				+"<tbody>"
				+"<tr>"
				  +"<td style=\"width:50%;\">"
				     +"<table style=\"width:270px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">"
				        +"<tbody>"
				        +"<tr>"
				          +"<td colspan=\"3\" rowspan=\"1\">" +market_status + "</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td colspan=\"3\" rowspan=\"1\"" + " align=\"undefined\" valign=\"undefined\">" + opens_in + "</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td colspan=\"3\" rowspan=\"1\"" + " align=\"undefined\" valign=\"undefined\">" + last_update_timestamp +"</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td style=\"text-align: left; vertical-align: middle;\">" + "Bid/Ask" + "</td>"
				          +"<td style=\"font-size: 130%; text-align: right; vertical-align: middle;\">" + bid +"</td>"
				          +"<td style=\"font-size: 130%; text-align: right;\">" + ask + "</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td style=\"text-align: left;\">" + "Low/High" + "</td>"
				          +"<td style=\"text-align: right;\">" + low +"</td>"
				          +"<td style=\"text-align: right;\">" + high +"</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td style=\"text-align: left;\">" + "Change" +"</td>"
				          +"<td style=\"text-align: right;\">" + change_value +"</td>"
				          +"<td style=\"text-align: right;\">" + change_percent +"</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td style=\"text-align: left;\">" + "30Days" + "</td>"
				          +"<td style=\"text-align: right;\">" + thirtydaychg_value + "</td>"
				          +"<td style=\"text-align: right;\">" + thirtydaychg_percent + "</td>"
				          +"</tr>"
				          +"<tr>"
				          +"<td style=\"text-align: left;\">" + "1Year" + "</td>"
				          +"<td style=\"text-align: right;\">" + oneyrchg_value + "</td>"
				          +"<td style=\"text-align: right;\">" + oneyrchg_percent + "</td>"
				          +"</tr>"
				      +"</tbody>"
				   + "</table>"
				  + "</td>"
				  + "<td>"
				  + "</td>"
				  + "<td style=\"text-align: center; vertical-align: top; width: 50%;\">"
				    +goldimgurl 
				    + "</td>"
				  + "</tr>";
				  output.append(data1);
				      
		String[] charts = new String[13];
		// A random long as a query string makes every chart URL differ between renders, so a
		// cached copy of an earlier image isn't reused.
		String randomJibberish = "?0."+Long.toString(new Random().nextLong());
		charts[0] = "http://www.kitco.com/images/live/gold.gif" + randomJibberish; // LIVE AU GOLD
		charts[1] = "http://www.kitco.com/images/live/nygold.gif" + randomJibberish; // NY SPOT GOLD SPOT
		charts[2] = "http://www.kitco.com/LFgif/au0030lnb.gif" + randomJibberish; // 30days
		charts[3] = "http://www.kitco.com/LFgif/au0060lnb.gif" + randomJibberish; // 60days
		charts[4] = "http://www.kitco.com/LFgif/au0182nyb.gif" + randomJibberish; // 6 months
		charts[5] = "http://www.kitco.com/LFgif/au0365nyb.gif" + randomJibberish; // 1year
		charts[6] = "http://www.kitco.com/lfgif/au0365lf_ma.gif" + randomJibberish; //1year
		charts[7] = "http://www.kitco.com/lfgif/au0730lf_ma.gif" + randomJibberish; //2years
		charts[8] = "http://www.kitco.com/LFgif/au1825nyb.gif" + randomJibberish; // 5 years
		charts[9] = "http://www.kitco.com/lfgif/au1825lf_ma.gif" + randomJibberish; // 5 years
		charts[10] = "http://www.kitco.com/lfgif/au2920lf_ma.gif" + randomJibberish; // 8years
		charts[11] = "http://www.kitco.com/LFgif/au3650nyb.gif" + randomJibberish; // 10 years
		charts[12] = "http://www.kitco.com/lfgif/au3650lf_ma.gif" + randomJibberish; // 10years
		
		// Each chart is scaled to 95 percent of the display width, keeping its width to height
		// ratio. charts[0] uses 630x400 and charts[1] uses 630x250, while charts[2] through
		// charts[12] all reuse the 630x385 size computed once.
		Integer[] wh = determineWidthHeight(630, 400);
		output.append( "<tr>"
			          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
			          + "<img src=\"" +  charts[0] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
			          + "</td>"
			          + "</tr>");
		wh = determineWidthHeight(630, 250);
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[1] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");		
		wh = determineWidthHeight(630, 385);
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[2] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[3] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");	
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[4] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");	
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[5] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[6] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[7] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[8] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[9] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[10] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[11] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		output.append( "<tr>"
		          +"<td colspan=\"3\" rowspan=\"1\" style=\"text-align: center; vertical-align: top; width: 100%;\">"
		          + "<img src=\"" +  charts[12] + "\"" + " width=" + wh[0] + " height=" + wh[1] + " />"
		          + "</td>"
		          + "</tr>");
		
		 // Closes the outer table opened in data1 and ends the page; trim removes only leading and
		 // trailing whitespace.
		 output.append(
             "</tbody>"
	      +"</table>"
	      +"</p>"
	      + "</body></html>");
		String s = output.toString().trim();

    	return s;
    }

    /**
     * Returns null or empty input unchanged. Otherwise a leading plus sign gets a lime span, a
     * leading minus sign a red span, and a value with no sign comes back as is; for example,
     * "+12.30" becomes a lime span around "+12.30".
     */
    private String colorizeChange(String change_value) {
	    	String span_color_ref = null;
	    	if(change_value != null && !"".equals(change_value)) {
	    	//green == up , red==down
	    	if(change_value.startsWith("+")) {
	    			span_color_ref="<span style=\"color:lime\" >" ;
	    			String span_color_end="</span>";
	    			change_value=span_color_ref + change_value + span_color_end;
	    	} else if (change_value.startsWith("-")) {
	    			span_color_ref="<span style=\"color:red\" >" ;
	    			String span_color_end="</span>";
	    			change_value=span_color_ref + change_value + span_color_end;			
	    	
	    	} 
	    	}
	    	return change_value;
	    }

	    /**
	     * Matches only the two exact strings that updateTable writes into slot 0, giving yellow
	     * for open and red for closed; any other value, including null, is returned as is.
	     */
	    private String colorizeMarketStatus(String market_status) {
	    	String span_color_ref = null;
	    	if("MARKET IS OPEN".equals(market_status)) {
	    		span_color_ref="<span style=\"color:yellow\" >" ;
	    		String span_color_end="</span>";
	    		market_status=span_color_ref + market_status + span_color_end;
	    	} else if ("MARKET IS CLOSED".equals(market_status)) {
	    		span_color_ref="<span style=\"color:red\" >" ;
	    		String span_color_end="</span>";
	    		market_status=span_color_ref + market_status + span_color_end;			
	    	}
	    	return market_status;
	    }

        /**
         * Width is 95 percent of the display width and the height keeps the h to w ratio; the
         * double casts avoid integer division, which would give 0. On a 480-pixel display, 630x400
         * gives 456 and 289, and 630x250 gives 456 and 180.
         */
        private Integer[] determineWidthHeight(int w, int h ){

            Integer[] wh = new Integer[2];

            Display display = getWindowManager().getDefaultDisplay();
            int swidth = (int) (display.getWidth() * .95);
            wh[0] = swidth;
            wh[1] = (int) (((double) h / (double) w) * swidth);

            return wh;
        }

    /**
     * When forceupdate is false, nothing happens and Cache keeps its data. Otherwise Cache is
     * cleared, the page is downloaded, and the block between the live spot marker and the chart
     * link is cut out. It is then searched with chained indexOf calls, each starting after the
     * previous match so that fields are found in page order.
     */
    private void updateTable(boolean forceupdate) {
        String url;

        if(forceupdate) {
            Cache.clearGoldTableData();

            url = "https://www.kitco.com/";
            String webpage = null;
            try {

                // if the page is missing or shorter than 50000 characters, download it again
                webpage = HelperUtils.downloadHTML(url, 10);
                // The retry raises the second argument from 10 to 60; if the first call throws,
                // the catch skips the retry and webpage stays null.
                if (webpage == null || webpage.length() < 50000) {
                    webpage = HelperUtils.downloadHTML(url, 60);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // With no page, nothing is parsed, and only Cache.clearGoldTableData has touched the
            // table before the final redraw from updateData.
            if (webpage != null && webpage.length() != 0) {
                try {

                    // get price string
                    // get portion only of table
                    Integer start = webpage.indexOf("<!-- LIVE SPOT GOLD -->");
                    Integer end = 0;
                    end = webpage.indexOf("<a href=\"/charts/livegold.html\" target=\"_blank\" class=\"lsg_bottom_links\">");

                    // If either marker is missing, indexOf returns -1 and substring throws, which
                    // the catch below turns into a cleared table; the same holds for every later
                    // lookup.
                    String data = webpage.substring(start, end);

                    Integer index = 0;
                    Integer indexEnd = 0;
                    Integer selStart = 0;
                    Integer selEnd = 0;

                    // check gold market and time status
                    if (data.contains("OPEN")) {
                        // Any occurrence of OPEN in the block counts as open.
                        Cache.gold_table_data[0] = "MARKET IS OPEN";
                    } else {
                        Cache.gold_table_data[0] = "MARKET IS CLOSED";
                    }

                    // get opens in
                    index = data.indexOf("Live Spot Gold");

                    selStart = data.indexOf("<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"1\">", index);
                    selEnd = data.indexOf("</font>", selStart);

                    // 60 is the length of the font tag searched for, so the text starts right
                    // after it and runs to the next closing font tag.
                    Cache.gold_table_data[1] = data.substring(selStart + 60, selEnd);

                    //get last_update_timestamp
                    index = data.indexOf("<div id=\"AU_market_date\" class=\"market_date\" style=\"margin-bottom:5px;\">");
                    selStart = index;
                    selEnd = data.indexOf("</div>", selStart);
                    // 72 is the length of the div marker, so the timestamp is the text after it up
                    // to the next closing div.
                    Cache.gold_table_data[2] = data.substring(selStart + 72, selEnd);

                    //get bid
                    index = data.indexOf("<td style=\"border-top: 1px solid #ccc;\"><strong>", selEnd);
                    // The search starts one past the 48-character strong cell found above, and 94
                    // is the length of this bid marker.
                    selStart = data.indexOf("<td nowrap=\"nowrap\" colspan=\"2\" style=\"border-top: 1px solid #ccc;\"><strong><span id=\"AU-bid\">", index + 49);
                    selEnd = data.indexOf("</span>", (selStart + 94));
                    String bid = data.substring(selStart + 94, selEnd).trim();
                    Cache.gold_table_data[3] = bid;

                    //get ask
                    index = data.indexOf("<span id=\"AU-ask\">", selEnd);
                    selStart = index;
                    // 18 here and 19 for high below are the lengths of the span markers, so each
                    // value starts right after its marker and is trimmed.
                    selEnd = data.indexOf("</span>", (selStart + 18));
                    String ask = data.substring(selStart + 18, selEnd).trim();
                    Cache.gold_table_data[4] = ask;

                    //get low
                    index = data.indexOf("<td>Low/High</td>", selEnd);
                    // Adding 17 skips the Low/High label cell; 34 is the length of this low
                    // marker.
                    selStart = data.indexOf("<td colspan=\"2\"><span id=\"AU-low\">", index + 17);
                    selEnd = data.indexOf("</span>", (selStart + 34));
                    String low = data.substring(selStart + 34, selEnd).trim();
                    Cache.gold_table_data[5] = low;

                    //get high
                    index = data.indexOf("<span id=\"AU-high\">", selEnd);
                    selStart = index;
                    selEnd = data.indexOf("</span>", (selStart + 19));
                    String high = data.substring(selStart + 19, selEnd).trim();
                    Cache.gold_table_data[6] = high;

                    // Get Change
                    index = data.indexOf("Change", selEnd);
                    // The change fields take text from an offset 20 characters past the end of
                    // each marker (59 against a 39-character marker here) up to the next closing
                    // font tag. The text between is skipped by position rather than by search, and
                    // these values are not trimmed.
                    selStart = data.indexOf("<td><span id=\"AU-change\" class=\"green\">", index);
                    selEnd = data.indexOf("</font>", selStart);
                    String change_value_tmp = data.substring(selStart + 59, selEnd);
                    Cache.gold_table_data[7] = change_value_tmp;

                    //get change_percent
                    selStart = data.indexOf("<td><span id=\"AU-change-percent\" class=\"green\">", selEnd);
                    selEnd = data.indexOf("</font>", selStart);
                    String change_percent_tmp = data.substring(selStart + 67, selEnd);
                    Cache.gold_table_data[8] = change_percent_tmp;

                    //Get 30 day change
                    selStart = data.indexOf("<td><span id=\"AU-change-30day\" class=\"green\">", selEnd);
                    selEnd = data.indexOf("</font>", selStart);
                    String thirty_change_value_tmp = data.substring(selStart + 65, selEnd);
                    Cache.gold_table_data[9] = thirty_change_value_tmp;

                    //get 30% change
                    selStart = data.indexOf("<td><span id=\"AU-change-percent-30day\" class=\"green\">", selEnd);
                    selEnd = data.indexOf("</font>", selStart);
                    String thirty_pchange_value_tmp = data.substring(selStart + 73, selEnd);
                    Cache.gold_table_data[10] = thirty_pchange_value_tmp;

                    //Get yearly change
                    selStart = data.indexOf("<td><span id=\"AU-change-1year\" class=\"green\">", selEnd);
                    selEnd = data.indexOf("</font>", selStart);
                    String oneyr_change_value_tmp = data.substring(selStart + 65, selEnd);
                    Cache.gold_table_data[11] = oneyr_change_value_tmp;

                    //Get yearly % change
                    selStart = data.indexOf("<td><span id=\"AU-change-percent-1year\" class=\"green\">", selEnd);
                    selEnd = data.indexOf("</font>", selStart);
                    String oneyr_pchange_value_tmp = data.substring(selStart + 73, selEnd);
                    Cache.gold_table_data[12] = oneyr_pchange_value_tmp;

                    // Stage 20 signals that the table is in; the Handler then dismisses the dialog
                    // even though updateData has not yet set 100.
                    loaded = 20;

                    // tell handler to update screen
                    handler.sendMessage(Message.obtain());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A parse failure discards the partly filled table, so half-parsed fields are
                    // never shown.
                    Cache.clearGoldTableData();
                }

            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Runs updateData off the main thread because the download in updateTable blocks; results
     * reach the screen only through the Handler.
     */
    public class UpdateDataTask extends AsyncTask<Void, Void, Void> 
    {
            protected Void doInBackground(Void... nothing) 
            {    		
                updateData();

                return null;
            }
    }

    /**
     * Sends a fixed scroll event and dispatches it immediately; like the other tracking tasks, it
     * relies on tracker having been set and swallows any exception.
     */
    public class TrackEventTask extends AsyncTask<Void, Void, Void> 
    {
            protected Void doInBackground(Void... nothing) 
            {    		
                try {
                    tracker.trackEvent("ScrollView", "OnClick", "User scroll the view", 0);
                    tracker.dispatch();

                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }
    }

    /**
     * Records what[0] as a pageview and dispatches at once; further arguments are ignored.
     */
    public class TrackPageviewTask extends AsyncTask<String, String, String> 
    {
            protected String doInBackground(String... what) 
            {    		
                try {
                    tracker.trackPageView(what[0]);
                    tracker.dispatch();

                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                return "";
            }
    }

    /**
     * Gets the tracker singleton and starts it with the activity passed to execute as context,
     * storing it in the shared tracker field for the other tasks and onDestroy.
     */
    public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> 
    {
            protected Void doInBackground(Activity... what) 
            {    
                try {
                    tracker = GoogleAnalyticsTracker.getInstance();
                    tracker.start("UA-00000000-0", what[0]);

                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }
    }

}
