/*
 * Displays one news item, received in the intent under "feed" and "news", as generated HTML in a
 * WebView. onCreate picks a layout by screen size, orientation and ad-free status, configures the
 * WebView, shows a loading dialog and starts UpdateDataTask. That task copies the extras into
 * DataManager.currentFeed and currentNews and posts a message. The handler then builds the page
 * with formatNewsContent on the UI thread, loads it and closes the dialog. onConfigurationChanged
 * repeats the setup unless DataManager.clickedExternalLink is set, and onClickShare reads
 * DataManager.currentNews. uiHelper is passed each lifecycle callback the activity overrides, and
 * the WebView is paused, resumed and destroyed with the activity.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.preciousmetaltracker.pojo.News;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;
import com.obverex.preciousmetaltracker.util.DataManager;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.preciousmetaltracker.util.ShareHelper;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 *
 * Shows a preview of a specific news on a webview
 */
public class NewsPreviewActivity extends DashboardActivity {
	
	private ProgressDialog progressDialog = null;
	private Toast toast = null;
	/**
	 * Assigned in onCreate and again on each rebuilt configuration change; onResume, onPause and
	 * onDestroy use it without a null check.
	 */
	private WebView webView = null;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Created at the start of onCreate because onResume, onPause, onSaveInstanceState,
	 * onActivityResult, onDestroy and trackFBPendingDialogCall all forward to it.
	 */
	private UiLifecycleHelper uiHelper;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
				
		// Cleared for every new preview so a link followed in an earlier preview does not stop
		// onConfigurationChanged from rebuilding this one.
		DataManager.clickedExternalLink = false;
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		new StartGATrackerTask().execute(this);
	    newTracker = ((PreciousMetalTrackerApp)getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);  
	    
	    try {
	    	int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    	// Same size mask test as the news list: only the large class uses the tablet layouts.
	    	if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    		switch (getResources().getConfiguration().orientation) {
		          case Configuration.ORIENTATION_PORTRAIT:
		            if (!IAPHelper.getAdFree(this))
		            	setContentView(R.layout.activity_newspreview_tablet);
		            else
		            	setContentView(R.layout.activity_newspreview_tablet_noad);
		            break;
		          case Configuration.ORIENTATION_LANDSCAPE:
		          default:
		            setContentView(R.layout.activity_newspreview_landscape);
		            break;
	    		}
	    	}
	    	else {
	    		switch (getResources().getConfiguration().orientation) {
		          case Configuration.ORIENTATION_PORTRAIT:
		            if (!IAPHelper.getAdFree(this))
		            	setContentView(R.layout.activity_newspreview);
		            else
		            	setContentView(R.layout.activity_newspreview_noad);
		            break;
		          case Configuration.ORIENTATION_LANDSCAPE:
		          default:
		            setContentView(R.layout.activity_newspreview_landscape);
		            break;
	    		}
	    	}
	    	
	    	webView = (WebView) findViewById(R.id.newspreview_webview);
	    	// An opaque black backdrop matching the black body colour set in formatNewsContent.
	    	webView.setBackgroundColor(0xff000000);
	    	WebSettings settings = webView.getSettings();
	    	// JavaScript and plugins are enabled so scripted or embedded content inside the item's
	    	// HTML can run.
	    	settings.setJavaScriptEnabled(true);
	    	settings.setPluginState(WebSettings.PluginState.ON);
	    	WebChromeClient client = new WebChromeClient();
	    	webView.setWebChromeClient(client);
	    	
	    	// open web links in an external browser
	    	webView.setWebViewClient(new WebViewClient() {
	    		@Override
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			// Any http or https link tapped in the page goes to an ACTION_VIEW intent, and
	    			// returning true stops the WebView from loading it itself; other schemes
	    			// return false and load in place.
	    			if(url!=null&&(url.startsWith("https://")||(url.startsWith("http://")))) {
	    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    				view.getContext().startActivity(intent);
	    				return true;
	    			}
	    			
	    			return false;
	    		}
	    	});
	    	
	    	// Zoom setup is limited to Honeycomb and newer, where setDisplayZoomControls exists.
	    	// Pinch zoom stays on with the on-screen buttons hidden, while wide viewport and
	    	// overview mode fit wide pages to the screen width.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		webView.getSettings().setSupportZoom(true);
	    		webView.getSettings().setBuiltInZoomControls(true);
	    		webView.getSettings().setDisplayZoomControls(false);
	    		webView.getSettings().setLoadWithOverviewMode(true);
	    		webView.getSettings().setUseWideViewPort(true);
	    	}
	    	
	    	if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The dialog stays up until handler renders the page or updateData fails.
			progressDialog = ProgressDialog.show(this, "", 
	                "Loading...", true, true);
			new UpdateDataTask().execute((Void)null);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}       
	       
	/* (non-Javadoc)
	 * @see com.obverex.preciousmetaltracker.DashboardActivity#onConfigurationChanged(android.content.res.Configuration)
	 * 
	 * When device orientation is changed
	 */
	@Override
	   public void onConfigurationChanged(Configuration newConfig) { 
	      super.onConfigurationChanged(newConfig);
	      
	      new StartGATrackerTask().execute(this);
	      // Read once before rebuilding. When a link was opened inside the WebView by the client
	      // installed below, the layout and page are left untouched, so the external page is not
	      // replaced by the news item again.
	      boolean clickedExternalLink = DataManager.clickedExternalLink;
	      try {
	    	 if (!clickedExternalLink) {     	  
		        // Unlike onCreate, screen size is not checked here, so only the phone and
		        // landscape layouts are chosen on a configuration change.
		        switch (getResources().getConfiguration().orientation) {      	
		          case Configuration.ORIENTATION_PORTRAIT:
		        	 if (!IAPHelper.getAdFree(this)) {
		        		 setContentView(R.layout.activity_newspreview);
		        		 LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.layout_ad);
		        		 adViewLayout.setVisibility(View.VISIBLE);
		        		 // Only the portrait ad layout gets a visible ad container filled by the
		        		 // inherited setupAdView.
		        		 setupAdView(adViewLayout, "ca-app-pub-0000000000000000/0000000000");  
		        	 } else {
		        		setContentView(R.layout.activity_newspreview_noad); 
		        	 }
		        	break;
		          case Configuration.ORIENTATION_LANDSCAPE:
		          default:
		        	  setContentView(R.layout.activity_newspreview_landscape);
		            break;    
		        }
		        
		        webView = (WebView) findViewById(R.id.newspreview_webview);        
			    webView.setBackgroundColor(0xff000000);
			    WebSettings settings = webView.getSettings();
		        settings.setJavaScriptEnabled(true);
		        settings.setPluginState(WebSettings.PluginState.ON);
		        WebChromeClient client = new WebChromeClient();
		        webView.setWebChromeClient(client);
		        
		        webView.setWebViewClient(new WebViewClient() {
		        	@Override
		        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        		// After a configuration change, http and https links set
		        		// clickedExternalLink and load inside this WebView on a white background.
		        		// loadUrl is called and false is returned, so the WebView also proceeds
		        		// with the navigation.
		        		if(url!=null&&(url.startsWith("https://")||(url.startsWith("http://")))) {
		        			DataManager.clickedExternalLink = true;
		        			view.setBackgroundColor(0xffffffff);
		        			view.loadUrl(url);
		        		}
		        		
		        		return false;
		        	}
		        });
		        
		        if ((progressDialog != null) && (progressDialog.isShowing()))
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = ProgressDialog.show(this, "", 
		                "Loading...", true, true);					
				// Reloads the same item into the new WebView.
				new UpdateDataTask().execute((Void)null);     
	    	 }     
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      } 
	   }
	
	 /* (non-Javadoc)
 	 * @see com.obverex.preciousmetaltracker.DashboardActivity#onDestroy()
 	 */
 	@Override
	    public void onDestroy() {
		 // The WebView is destroyed here and not touched again; tracker may still be null if
		 // StartGATrackerTask never assigned it.
		 super.onDestroy();    
		 uiHelper.onDestroy();
		 webView.destroy();
		 if(tracker != null)
			 tracker.stop();
	 }
		 
	 /**
	  * Created on the main thread with the activity, so handleMessage runs on the UI thread. The
	  * message is empty; the item and feed come from the DataManager fields updateData set just
	  * before sending.
	  */
	 private Handler handler = new Handler()
	 {
		@Override
		public void handleMessage (Message msg)
		{
			if (DataManager.currentFeed != null) {
				TextView title = (TextView) findViewById(R.id.newslist_feed_title);
				title.setText(DataManager.currentFeed.getName());
			}
			
			// The logged string is the whole generated page.
			String content = formatNewsContent(DataManager.currentNews, DataManager.currentFeed);
			Log.i("NEWS CONTENT", content);
			try {						
				WebView webView = (WebView) findViewById(R.id.newspreview_webview);
				// URLEncoder percent-encodes the page in UTF-8 and turns each space into '+', so
				// each '+' is changed back to a space. A literal plus was already encoded as %2B
				// and survives. Example: "A + B" becomes "A+%2B+B", then "A %2B B", which the
				// WebView decodes to "A + B".
				webView.loadData(URLEncoder.encode(content, "utf-8").replaceAll("\\+", " "), "text/html", null);
				webView.setVisibility(View.VISIBLE);
			
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
			}			
						
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	
	/**
	 * Reads the selected feed and news item from the intent and updates the view
	 */
	private void updateData() {
		try {			
			Intent i = getIntent();			
			// Both extras are written into DataManager's shared fields, which handler and
			// onClickShare read later.
			DataManager.currentFeed = (NewsFeed) i.getSerializableExtra("feed");
			DataManager.currentNews = (News) i.getSerializableExtra("news");	
			
			// Hands rendering to handler on the UI thread.
			handler.sendMessage(Message.obtain());
		}
		catch (Exception ex) {
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			toast.show();
		}		
	}
	
	/**
	 * Reloads the selected feed and news item from the intent and updates the view
	 */
	private void refreshData() {
	   try {			
			Intent i = getIntent();			
			// Same as updateData: both read the same intent, so a refresh redisplays the item the
			// screen was opened with.
			DataManager.currentFeed = (NewsFeed) i.getSerializableExtra("feed");
			DataManager.currentNews = (News) i.getSerializableExtra("news");	
			
			handler.sendMessage(Message.obtain());
		}
		catch (Exception ex) {
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			toast.show();
		}
  }
	
	/**
	 * Formats the news item to display a header and footer contain links to the original
	 * news item
	 * 
	 * @param content
	 * @param feed
	 * @return
	 */
	private String formatNewsContent(News content, NewsFeed feed) {
		// Builds the whole page: a styled head, the title linked to the item's URL, a line with
		// the feed name and optional date, the body text and a Read More link to the same URL.
		// Title, content and description are inserted as they are, so HTML inside them renders as
		// markup.
		StringBuffer output = new StringBuffer();		
	    	    
	    output.append("<html><head>" +
	    		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
	    		"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1\" />" +
	    		"<STYLE type=\"text/css\">body {background-color: #000000; color: #ffffff} a {text-decoration:none}</STYLE>" +
	    	   	"</head>" +	    		 
	    	   	"<body link=\"#2ECCFA\">");
	    
	    // append header
    	output.append("<span style=\"font-size:17px;font-weight:bold\">" +
		    			"<a href=\"" + content.getUrl() + "\">" +
		    			content.getTitle() + "</a></span></br>");	    			
		
    	// append feed name and publication date
    	if (content.getPubDate() != null) {
    		// The date is shown through string concatenation, so it appears in whatever form
    		// getPubDate returns.
    		output.append("<span style=\"font-size:14px\">" +
		    			"<b>" + feed.getName() + "</b> on " + content.getPubDate() + "</span><hr>");
    	}
    	else {
    		output.append("<span style=\"font-size:14px\">" +
	    			"<b>" + feed.getName() + "</b></span><hr>");
    	}	    			
		
	    
	    // append description
	    if(content.getContent() == null) {
	    	// With no content field the description is used, so the description must not be null
	    	// in this case.
	    	output.append(content.getDescription().trim());
	    }
	    else {
		    // The longer text wins: content of 120 characters against a 300-character description
		    // picks the description. Equal lengths pick the content, and a null description counts
		    // as 0, so the content is used.
		    int csize = content.getContent().length();
		    int dsize = 0;
		    
		    if (content.getDescription() != null) {
		    	dsize = content.getDescription().length();
		    }
			    
		    //Use the longest field.
		    if(csize >= dsize) {
		    	output.append(content.getContent().trim());
		    }
		    else {
		    	output.append(content.getDescription().trim());
		    }
	    }
	    
	    // append link
	    output.append("<br/>" +
    			"<a href=\"" + content.getUrl() + "\">Read More</a>");    

	    output.append("</body></html>");

	    return output.toString().trim();    
	}
	
	/* (non-Javadoc)
 	 * @see com.obverex.preciousmetaltracker.DashboardActivity#onClickRefresh(android.view.View)
 	 */
 	@Override
	public void onClickRefresh(View v) {
		try {
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(this, "", 
	                "Loading...", true, true);
			// Re-reads the intent extras and redraws the page.
			new RefreshDataTask().execute((Void)null);       
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
 	 * Shares the current news item
 	 */
	public void onClickShare(View v) {
		News item = DataManager.currentNews;
	    // Sharing happens only once an item has been loaded into DataManager.currentNews;
	    // otherwise the tap does nothing.
	    if (item != null) {
	      // ShareHelper receives this activity and the SHARENEWS mode.
	      ShareHelper item_share = new ShareHelper(this, ShareHelper.SHARENEWS);
	      item_share.share();
	    }
	}
 	
	/**
	 * 
	 *
	 * Refresh news feed data on a background thread then update the data view
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void>
	 {	
		@Override
		protected Void doInBackground(Void... nothing)
		{
			try{
				// Every exception stops here; the task's result is always null.
				updateData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	 }
	
	/**
	 * 
	 *
	 * Refresh news feed data on a background thread then update the data view
	 */
	public class RefreshDataTask extends AsyncTask<Void, Void, Void>
	 {	
		@Override
		protected Void doInBackground(Void... nothing)
		{
			try{
				// Every exception stops here; the task's result is always null.
				refreshData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	 }
	
	/**
	 * 
	 * Starts Google Analytics tracker in a background thread
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void>
	 {	
		@Override
		protected Void doInBackground(Activity... what)
		{
			try {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start("UA-00000000-0", what[0]);
				// Records the preview page itself; item-level paths go through
				// extendedTrackPageView.
				tracker.trackPageView("/newsPreviewPage");
				tracker.dispatch(); 	
				
			} catch (Exception e) {
				e.printStackTrace();
			}  			
			
			return null;
		}
	 }
	
	/**
     * 
     *
     * Tracks pageviews on a background thread
     */
	public class TrackPageviewTask extends AsyncTask<String, String, String>
 	 {	
   		
	    /**
	     * Sends content details to Google Analytics on a background thread
	     */
   		@Override
   		protected String doInBackground(String... what)
   		{
   			try {
   				// Only the first argument is used, and nothing is sent while tracker is still
   				// null.
   				String trackContent = what[0];
   				if (tracker != null) {
   					tracker.trackPageView(trackContent);
   	  				tracker.dispatch();
   				}   	  				
   	  			
   			} catch (Exception e) {
   				e.printStackTrace();
   			}  			
   			
   			return "";
   		}
 	 }
	
 	/**
     * Sends content details to Google Analytics on a background thread
 	 */
  	public void extendedTrackPageView(String what) {
  		// Gives other code a way to record a page view without doing network work on the UI
  		// thread.
  		new TrackPageviewTask().execute(what);
  	}
 	
 	/**
 	 * 
 	 * Tracks the Facebook dialog
 	 */
 	public void trackFBPendingDialogCall(FacebookDialog dialog) {
 		// present() opens the dialog; its pending call is handed to uiHelper so onActivityResult
 		// can match the returned result to it.
 		uiHelper.trackPendingDialogCall(dialog.present());
 	}
 	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 	    super.onActivityResult(requestCode, resultCode, data);
 	    // Results are routed through uiHelper; the callback only logs an error or a success.
 	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
 	        @Override
 	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
 	            Log.e("Activity", String.format("Error: %s", error.toString()));
 	        }

 	        @Override
 	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
 	            Log.i("Activity", "Success!");
 	        }
 	    });
 	}

 	@Override
 	protected void onResume() {
 	    super.onResume();
 	    uiHelper.onResume();
 	    // Resumes the WebView that onPause paused.
 	    webView.onResume();
 	}

 	@Override
 	protected void onSaveInstanceState(Bundle outState) {
 	    super.onSaveInstanceState(outState);
 	    uiHelper.onSaveInstanceState(outState);
 	}
	
	@Override
	public void onPause() {
	   super.onPause();
	   uiHelper.onPause();
	   // Pauses the WebView together with the activity.
	   webView.onPause();
	}
	
}
