/*
 * Lists the news items of one feed, passed in the starting intent under "selectednewsfeed".
 * onCreate and onConfigurationChanged pick a layout from screen size, orientation and ad-free
 * status, show a cancelable loading dialog and start UpdateDataTask; the refresh button starts
 * RefreshDataTask instead. Either task builds an adapter on a background thread and posts an empty
 * message to handler. The handler binds the adapter on the UI thread, wires item taps to
 * NewsPreviewActivity and dismisses the dialog. The progressDialog, adapter and tracker fields are
 * shared between the UI thread and these tasks.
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

import com.obverex.preciousmetaltracker.adapter.NewsListAdapter;
import com.obverex.preciousmetaltracker.pojo.News;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;
import com.obverex.preciousmetaltracker.util.DataManager;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.SocketTimeoutException;
import java.util.List;

/**
 * 
 *
 * Shows a list of news items on a specific news feed
 */
public class NewsListActivity extends DashboardActivity {
	
	/**
	 * Holds the loading dialog from the call that shows it until handler, updateData, refreshData
	 * or onPause dismisses it; null when no dialog is tracked.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Built on the UI thread before each load, so the timeout branch of updateData or refreshData
	 * only has to show it.
	 */
	private Toast toast = null;	
	/**
	 * Replaced on every load; handler reads whatever adapter was assigned last.
	 */
	private NewsListAdapter adapter;
	private ListView list;
	/**
	 * Assigned by StartGATrackerTask on a background thread and null until that task runs, which
	 * is why TrackPageviewTask and onDestroy check it first.
	 */
	private GoogleAnalyticsTracker tracker;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starting analytics and recording the first page view run off the UI thread; this
        // activity is passed as the task's only argument.
        new StartGATrackerTask().execute(this);
        newTracker = ((PreciousMetalTrackerApp)getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);  
		
		try { 
			// Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so only
			// the large class takes the tablet branch; small, normal and xlarge screens fall to
			// the else branch.
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;			
			if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {				
				switch (getResources().getConfiguration().orientation) {				
		          case Configuration.ORIENTATION_PORTRAIT:
		            // Portrait picks the ad or no-ad variant from IAPHelper.getAdFree; landscape
		            // and any other orientation value share the single landscape layout.
		            if (!IAPHelper.getAdFree(this))
		            	setContentView(R.layout.activity_newslist_tablet);
		            else 
		            	setContentView(R.layout.activity_newslist_tablet_noad); 
		          	
		            break;
		          case Configuration.ORIENTATION_LANDSCAPE: 
		          default:
		            setContentView(R.layout.activity_newslist_landscape);
				    break;
		        }
			}
			else {  
		        switch (getResources().getConfiguration().orientation) {
		          case Configuration.ORIENTATION_PORTRAIT:
		            if (!IAPHelper.getAdFree(this))
		            	setContentView(R.layout.activity_newslist);
		            else
		            	setContentView(R.layout.activity_newslist_noad); 
		          	
		            break;
		          case Configuration.ORIENTATION_LANDSCAPE: 
		          default:
		            setContentView(R.layout.activity_newslist_landscape);
				    break;
		        }	           		        
			} 
			
			// An earlier dialog is dismissed first so it is not left behind under the new one.
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Indeterminate and cancelable, so a back press can close it while the load keeps
			// running.
			progressDialog = ProgressDialog.show(this, "", 
	                "Loading...", true, true);
			
			toast = Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG);
			// The network work runs on a background thread; the resulting UI changes are posted to
			// handler.
			new UpdateDataTask().execute((Void)null);          	     
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    
    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs on the UI thread even though updateData and refreshData send from a background task.
     * The message carries no data; the adapter field set just before sending is what gets shown.
     */
    private Handler handler = new Handler()
	{
		@Override
		public void handleMessage (Message msg)
		{
			// The title is set only when DataManager already has a current feed; otherwise the
			// layout's own text stays.
			if (DataManager.currentFeed != null) {
				TextView title = (TextView) findViewById(R.id.newslist_feed_title);
				title.setText(DataManager.currentFeed.getName());
			}
			
			list = (ListView) findViewById(R.id.list);		
			// Setting the adapter again replaces the previous one, so a refresh simply swaps in
			// the newly built adapter.
			list.setAdapter(adapter);
			
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
		    {
		       @Override public void onItemClick(AdapterView parent, View view, int position, long id)
		       {
		    	   List<News> newsList;
		    	   try {
		    		   // The tapped position is used as an index into the list DataManager returns
		    		   // for currentFeed, so the item opened is the one at that position in that
		    		   // list.
		    		   newsList = DataManager.getNewsListByFeed(DataManager.currentFeed, false);
		    		   News selectedNews = newsList.get(position);
			           Intent i = new Intent(parent.getContext(), NewsPreviewActivity.class);
			           i.putExtra("feed", DataManager.currentFeed);
			           i.putExtra("news", selectedNews); 
			           // Records a page view path of the form /feed/name/title before the preview
			           // opens.
			           new TrackPageviewTask().execute("/feed/" + DataManager.currentFeed.getName() + "/"  + selectedNews.getTitle());
			           startActivity(i);               
		           
		    	   } catch (Exception e) {
		    		   e.printStackTrace();
		    	   }     
		       }
		    };
			
	        list.setOnItemClickListener(listener);
	        
	        // Ends the loading state begun by onCreate, onConfigurationChanged or onClickRefresh.
	        if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
		}
	};
    
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      
      // Each configuration change starts the tracker task again and records another page view.
      new StartGATrackerTask().execute(this);
      
	  try {	      
		  // Layout choice matches onCreate, except that portrait with ads also makes the layout_ad
		  // container visible and fills it through the inherited setupAdView.
		  int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	      if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        switch (getResources().getConfiguration().orientation) {	
	          
	          case Configuration.ORIENTATION_PORTRAIT:
	        	 if (!IAPHelper.getAdFree(this)) {
	        		setContentView(R.layout.activity_newslist_tablet);
	        		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.layout_ad);
	    	        adViewLayout.setVisibility(View.VISIBLE);
	    	        setupAdView(adViewLayout, "ca-app-pub-0000000000000000/0000000000");  
	    	        
	        	 } else {
	        		 setContentView(R.layout.activity_newslist_tablet_noad); 
	        	 }       	 
	        	break;
	          case Configuration.ORIENTATION_LANDSCAPE:
	          default:
	        	  setContentView(R.layout.activity_newslist_landscape);
	            break;    
	        }
	      }
	      else { 
	          
	        switch (getResources().getConfiguration().orientation) {	
	          
	          case Configuration.ORIENTATION_PORTRAIT:
	        	 if (!IAPHelper.getAdFree(this)) {
	        		 setContentView(R.layout.activity_newslist);
	        		 LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.layout_ad);
	        		 adViewLayout.setVisibility(View.VISIBLE);
	        		 setupAdView(adViewLayout, "ca-app-pub-0000000000000000/0000000000");  
	        	 } else {
	        		setContentView(R.layout.activity_newslist_noad); 
	        		
	        	 }
	        	break;
	          case Configuration.ORIENTATION_LANDSCAPE:
	          default:
	        	  setContentView(R.layout.activity_newslist_landscape);
	            break;    
	        }
	      }   
	      
	      if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(this, "", 
	                "Loading...", true, true);
			
			toast = Toast.makeText(this, "Unable to connect, please ensure you have internet connection, or try again later.", Toast.LENGTH_LONG);
			// setContentView replaced the ListView the adapter was bound to, so the data is loaded
			// again and handler binds it to the new list.
			new UpdateDataTask().execute((Void)null);      
	      
	      
	   } catch (Exception e) {
		   e.printStackTrace();
	   }  	  
   }
   
   /**
    * When the current activity is destroyed, set the listview adapter to null
    * 
    */
   @Override
   public void onDestroy() {
	   // list is assigned only when handler first runs, so it is still null if the activity is
	   // destroyed before the first load finishes.
	   if (list!=null) {
		   list.setAdapter(null);
	   }
	   if (tracker!=null)
		   tracker.stop();
	   
	   super.onDestroy();
   }
   
   /**
    * On opening other activities, the current activity will stop and this function will be called.
    * Ensure that the progressDialog is dismissed and set to null.
    * 
    */
   @Override
   public void onPause() {
	   super.onPause();
	   
	   // The dialog is dismissed only if showing, but the field is cleared in every case so the
	   // next load starts from null.
	   if ((progressDialog!=null)&&(progressDialog.isShowing()))
		   progressDialog.dismiss();
	   progressDialog = null;
	   
   }
   
   /**
    * Get a list of real news and populate the listview accordingly
    * 
    */
   private void updateData() throws Exception {			
	   try {
			// The feed is read from the starting intent on every load; a missing extra yields
			// null, which is passed to DataManager unchanged.
			NewsFeed newsFeed = (NewsFeed) getIntent().getSerializableExtra("selectednewsfeed");	
			// Runs on the UpdateDataTask thread and passes false as the second argument, where
			// refreshData passes true.
			adapter = new NewsListAdapter(this, DataManager.getNewsListByFeed(newsFeed, false));   
		
			// Message.obtain takes an empty pooled message; it only signals handler to bind the
			// new adapter.
			handler.sendMessage(Message.obtain());
		}
		catch (SocketTimeoutException ex) {
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			toast.show();
		}
   }
   
   /**
    * Get a list of real news and populate the listview accordingly
    * 
    */
   private void refreshData() throws Exception {
	   try {
			NewsFeed newsFeed = (NewsFeed) getIntent().getSerializableExtra("selectednewsfeed");	
			// Identical to updateData apart from passing true to getNewsListByFeed.
			adapter = new NewsListAdapter(this, DataManager.getNewsListByFeed(newsFeed, true));   
		
			handler.sendMessage(Message.obtain());
		}
		catch (SocketTimeoutException ex) {
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			toast.show();
		}
  }
   
   /**
    * Refresh the current activity
    * 
    */	
   @SuppressWarnings("boxing")
   @Override
	public void onClickRefresh(View v) {
		try {
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// A fresh cancelable dialog covers the refresh until handler or the timeout branch of
			// refreshData closes it.
			progressDialog = ProgressDialog.show(this, "", 
	                "Loading...", true, true);
			new RefreshDataTask().execute((Void)null);       
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
   
   /**
    * 
    *
    * Pre-load news list data on a background thread then update the data view
    */
   public class UpdateDataTask extends AsyncTask<Void, Void, Void>
 	 {	
   		@Override
   		protected Void doInBackground(Void... nothing)
   		{
   			try{
   				// Every exception from updateData stops here, so the task's result is always null.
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
    * Refresh news list data on a background thread then update the data view
    */
   public class RefreshDataTask extends AsyncTask<Void, Void, Void>
 	 {	
   		@Override
   		protected Void doInBackground(Void... nothing)
   		{
   			try{
   				// Every exception from refreshData stops here; the task's result is always null.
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
  				// getInstance supplies the tracker, start ties it to the account id and to the
  				// activity given as the first argument, and dispatch sends the queued page view.
  				tracker = GoogleAnalyticsTracker.getInstance();
  				tracker.start("UA-00000000-0", what[0]);
  				tracker.trackPageView("/newsListPage");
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
   				// Only the first argument is used; the returned empty string is not read by
   				// anything in this class.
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
    
}
