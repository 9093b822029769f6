/*
 * Lists news feeds and opens the chosen one in NewsListActivity. onCreate, and
 * onConfigurationChanged again, choose a layout by screen size, orientation and ad-free state,
 * then show a progress dialog and start UpdateDataTask. On a worker thread, updateData or
 * refreshData builds a FeedListAdapter from DataManager and sends an empty message. The UI-thread
 * handler then attaches the adapter, installs the item click listener and dismisses the dialog. On
 * failure the worker dismisses the dialog and shows a prepared toast. Page views go through a
 * legacy tracker started by StartGATrackerTask, and onStart also reports to the newer
 * GoogleAnalytics API.
 */
package com.obverex.preciousmetaltracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.preciousmetaltracker.adapter.FeedListAdapter;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;
import com.obverex.preciousmetaltracker.util.ActivityHelper;
import com.obverex.preciousmetaltracker.util.DataManager;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

public class NewsFeedActivity extends DashboardActivity
{
	 
    /**
     * Assigned only when the handler runs; onDestroy detaches its adapter if it was ever set.
     */
    private ListView list;
    /**
     * Written on a worker thread before the handler message is sent, and read by the handler after
     * that message arrives.
     */
    private FeedListAdapter adapter;
    private GoogleAnalyticsTracker tracker;
 
    /**
     * At most one dialog is kept: any dialog still showing is dismissed and the field nulled
     * before a new one is created.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Built before UpdateDataTask starts, so the failure path in updateData or refreshData finds
     * it non-null.
     */
    private Toast toast = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The task also logs "/newsFeedPage" once the tracker starts.
        new StartGATrackerTask().execute(NewsFeedActivity.this);
        
        newTracker = ((PreciousMetalTrackerApp) this.getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);
        try {
        	// Five outcomes: large portrait gets the tablet layout with or without an ad, normal
        	// portrait gets the phone layout with or without an ad, and landscape on any size uses
        	// the landscape layout with no ad setup.
        	if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ) {
    			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				if(!IAPHelper.getAdFree(this)) {
                		setContentView(R.layout.activity_newsfeed_tablet);
                  
                		// The ad container is made visible and filled only when the user is not
                		// ad-free.
                		LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
                      
                		adLayout.setVisibility(View.VISIBLE);
                		setupAdView(adLayout, "ca-app-pub-0000000000000000/0000000000");
                	}
                	else {
                		setContentView(R.layout.activity_newsfeed_tablet_noad);
                	}
    			}
    			else {
    				setContentView(R.layout.activity_newsfeed_landscape);
    			}
    		}
    		else {
    			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				if(!IAPHelper.getAdFree(this)) {
                		setContentView(R.layout.activity_newsfeed);
                  
                		LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
                      
                		adLayout.setVisibility(View.VISIBLE);
                		setupAdView(adLayout, "ca-app-pub-0000000000000000/0000000000");
                	}
                	else {
                		setContentView(R.layout.activity_newsfeed_noad);
                	}
    			}
    			else {
    				setContentView(R.layout.activity_newsfeed_landscape);
    			}
    		}
        
            TextView title = (TextView) findViewById(R.id.newsfeed_title);
	        title.setText("Gold & Silver News");
	        
	        if(progressDialog !=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
	        
	        // The wording depends on whether DataManager will fetch from the server; both dialogs
	        // are indeterminate and can be cancelled.
	        if(DataManager.isRetrieveNewsFeedFromServer(this))
	        	progressDialog = ProgressDialog.show(this, "", "Retrieving latest news feed, please wait...", true, true);
	        else
	        	progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
	        
	        toast = Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG);
	        
	        // Loads with false, unlike the refresh path, which passes true.
	        new UpdateDataTask().execute((Void)null);
	        
	        ActivityHelper.checkShortcutFeatureCompatibility(NewsFeedActivity.this);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
 
    @Override
 	public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    	// Starting the tracker again here also logs "/newsFeedPage" again.
    	new StartGATrackerTask().execute(NewsFeedActivity.this);
    	
    	try {
    		
    		if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ) {
    			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				if(!IAPHelper.getAdFree(this)) {
                		setContentView(R.layout.activity_newsfeed_tablet);
                  
                		LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
                      
                		adLayout.setVisibility(View.VISIBLE);
                		setupAdView(adLayout, "ca-app-pub-0000000000000000/0000000000");
                	}
                	else {
                		setContentView(R.layout.activity_newsfeed_tablet_noad);
                	}
    			}
    			else {
    				setContentView(R.layout.activity_newsfeed_landscape);
    			}
    		}
    		else {
    			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				if(!IAPHelper.getAdFree(this)) {
                		setContentView(R.layout.activity_newsfeed);
                  
                		LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ad);
                      
                		adLayout.setVisibility(View.VISIBLE);
                		setupAdView(adLayout, "ca-app-pub-0000000000000000/0000000000");
                	}
                	else {
                		setContentView(R.layout.activity_newsfeed_noad);
                	}
    			}
    			else {
    				setContentView(R.layout.activity_newsfeed_landscape);
    			}
    		}
        
    		// The new content view has fresh views, so the title, dialog, toast and data load are
    		// all set up again.
    		TextView title = (TextView) findViewById(R.id.newsfeed_title);
    		title.setText("Gold & Silver News");
	        
    		if(progressDialog !=null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
	        
    		if(DataManager.isRetrieveNewsFeedFromServer(this))
    			progressDialog = ProgressDialog.show(this, "", "Retrieving latest news feed, please wait...", true, true);
    		else
    			progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
	        
    		toast = Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG);
	        
    		new UpdateDataTask().execute((Void)null);
	        
    		ActivityHelper.checkShortcutFeatureCompatibility(NewsFeedActivity.this);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}	
    }
    
    @Override
    public void onDestroy() {
    	if(list != null)
    		list.setAdapter(null);
    	if(progressDialog !=null && progressDialog.isShowing())
    		progressDialog.dismiss();
    	if(tracker != null)
    		tracker.stop();
    	
    	super.onDestroy();
    }
 
    /**
     * Created on the main thread, so handleMessage runs on the UI thread. The message carries
     * nothing; its arrival means adapter is ready.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            list = (ListView)findViewById(R.id.list);
            list.setAdapter(adapter);
            
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                	try
                	{
                		// The list is fetched again with false; position is used as an index into
                		// it, in the same order the adapter was built from.
                		List<NewsFeed> newsFeeds = DataManager.getNewsFeedList(false, parent.getContext());
                		
                		NewsFeed selectedNewsFeed = newsFeeds.get(position);

                		// The copy keeps only the name and RSS URL, with null in between, before
                		// being passed as an intent extra.
                		NewsFeed selectedNewsFeedClone = new NewsFeed(selectedNewsFeed.getName(), null, selectedNewsFeed.getRssFeedUrl());
                    
                		Intent i = new Intent(parent.getContext(), NewsListActivity.class);
                		i.putExtra("selectednewsfeed", selectedNewsFeedClone);
                    
                		// The page path is "/feed/" plus the feed name, so a feed named Metals
                		// logs "/feed/Metals".
                		new TrackPageviewTask().execute("/feed/" + selectedNewsFeed.getName());
                		startActivity(i);	
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                	}
                }
            };
            
            list.setOnItemClickListener(listener);
            
            if(progressDialog !=null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
        }
    };
	
	/**
	 * Runs on the UpdateDataTask worker thread; every exception is caught here, so nothing reaches
	 * the declared throws.
	 */
	private void updateData() throws Exception
	{
	    try
	    {
	    	adapter = new FeedListAdapter(this, DataManager.getNewsFeedList(false, this));
	    	handler.sendMessage(Message.obtain());
	    }
	    catch (Exception e) {
	    	if(progressDialog !=null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
	    	toast.show();
	    }
	}
	
	/**
	 * Same flow as updateData, but asks DataManager with true instead of false.
	 */
	private void refreshData() throws Exception
	{
		try
		{
	   		adapter = new FeedListAdapter(this, DataManager.getNewsFeedList(true, this));
	   		handler.sendMessage(Message.obtain());
		}
		catch (Exception e) {
			
			if(progressDialog !=null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
			toast.show();
		}
	}
	    
	/**
	 * Loads the list with updateData off the UI thread; exceptions are printed.
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void>
	{
	    @Override
	    protected Void doInBackground(Void... nothing)
	    {
	    	try
	    	{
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
	 * Loads the list with refreshData off the UI thread; exceptions are printed.
	 */
	public class RefreshDataTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... nothing)
		{
			try
			{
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
	 * Replaces any showing dialog with a new one, then reloads through RefreshDataTask.
	 */
	@Override
	public void onClickRefresh(View v) {
		
		try
		{
			// Display Progress Dialog
			if(progressDialog !=null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
        
    		if(DataManager.isRetrieveNewsFeedFromServer(this))
    			progressDialog = ProgressDialog.show(this, "", "Retrieving latest news feed, please wait...", true, true);
    		else
    			progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
			
			// Refresh data
			new RefreshDataTask().execute((Void)null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Tracking
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	
	/**
	 * Starts the legacy tracker with what[0] as its context and dispatches the feed-page view at
	 * once.
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> {

		@Override
		protected Void doInBackground(Activity... what) {
			
			try {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start("UA-00000000-0", what[0]);
				tracker.trackPageView("/newsFeedPage");
				tracker.dispatch();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}
	
	public class TrackPageviewTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... what) {
			
			try {
				String trackContent = what[0];
				// Views requested before StartGATrackerTask has assigned the tracker are skipped.
				if(tracker != null) {
				
					tracker.trackPageView(trackContent);
					tracker.dispatch();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
	}
	
}
