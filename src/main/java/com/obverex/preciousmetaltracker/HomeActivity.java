/*
 * Builds the home dashboard and sells a one-time ad-removal upgrade. onCreate picks a layout by
 * screen size and orientation and wires the feature buttons, which open pages through
 * onClickFeature and log a page view on a background task. Billing setup starts at the end of
 * onCreate, and its success sets mBillingServiceReady, which gates onUpgradeClicked. Purchase
 * results return through onActivityResult to mHelper and then to mPurchaseFinishedListener, which
 * stores the ad-free flag through IAPHelper and reloads home. The analytics tracker is shared
 * between the two AsyncTasks, and a Facebook UiLifecycleHelper receives each lifecycle callback.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obverex.common.services.billing.IabHelper;
import com.obverex.common.services.billing.IabResult;
import com.obverex.common.services.billing.Purchase;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.preciousmetaltracker.util.ShareHelper;
import com.obverex.util.CryptoHelper;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class HomeActivity extends DashboardActivity {
	
	/**
	 * Set true only by a successful billing setup callback, so it stays false while setup is
	 * running or after it fails.
	 */
	private boolean mBillingServiceReady;
	/**
	 * Created once in initializeBilling and set to null in onDestroy; the billing callbacks check
	 * for null so they do nothing once the helper is disposed.
	 */
	private IabHelper mHelper;
	private TextView adPreviewTextView;
	private LinearLayout adLayout;
	/**
	 * Assigned on a worker thread by StartGATrackerTask, so onDestroy checks it for null before
	 * stopping it.
	 */
	private GoogleAnalyticsTracker tracker;
	private UiLifecycleHelper uiHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
		// Large screens get a separate portrait or landscape tablet layout; every other size is
		// locked to portrait and uses the phone layout.
		if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ) {
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				setContentView(R.layout.activity_home_tablet);
			else
				setContentView(R.layout.activity_home_tablet_landscape);
		}
		else {
			// Only normal phone size or unknown
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_home);
		}
		
		setTitleFromActivityLabel(R.id.title_text);
		
		// Needs to exist before onPause, onResume, onSaveInstanceState, onActivityResult or
		// onDestroy forward to it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		// For ad-free users, the upgrade and rate buttons are both hidden, and a round rate button
		// is moved into the upgrade button's parent.
		if(IAPHelper.getAdFree(this)) {
			// Replace the upgrade button with a round rate button
			Button adFreeButton = (Button) findViewById(R.id.home_btn_adfree);
			ViewGroup viewGroup = (ViewGroup) adFreeButton.getParent();
			adFreeButton.setVisibility(View.GONE);
	        LayoutInflater  mInflater = (LayoutInflater) HomeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        LinearLayout newLayout = (LinearLayout) mInflater.inflate(R.layout.rateroundbutton, null);
	        Button newRoundButton = (Button) newLayout.findViewById(R.id.rate_round_button);
	        // A View can have only one parent, so it is detached from the inflated layout before
	        // addView; otherwise addView throws IllegalStateException.
	        newLayout.removeView(newRoundButton);
	        viewGroup.addView(newRoundButton);
	        Button oldRateButton = (Button) findViewById(R.id.home_btn_rate);
	        oldRateButton.setVisibility(View.GONE);
		}
		
		setupGoogleAnalytics();
		
		Button overviewPageButton = (Button) findViewById(R.id.home_btn_overview);
		// Each feature button follows the same pattern: open the page through onClickFeature, then
		// log a page path such as "/overviewPage".
		overviewPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFeature(v);
				new TrackPageviewTask().execute("/overviewPage");
			}
		});
		
		Button goldPageButton = (Button) findViewById(R.id.home_btn_gold);
		goldPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFeature(v);
				new TrackPageviewTask().execute("/goldPricePage");
			}
		});
		
		Button silverPageButton = (Button) findViewById(R.id.home_btn_silver);
		silverPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFeature(v);
				new TrackPageviewTask().execute("/silverPricePage");
			}
		});
		
		Button goldSilverRatioPageButton = (Button) findViewById(R.id.home_btn_goldsilverratio);
		goldSilverRatioPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFeature(v);
				new TrackPageviewTask().execute("/goldSilverRatioPage");
			}
		});
		
		Button platinumPageButton = (Button) findViewById(R.id.home_btn_platinum);
		platinumPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFeature(v);
				new TrackPageviewTask().execute("/platinumPricePage");
			}
		});
		
		Button palladiumPageButton = (Button) findViewById(R.id.home_btn_palladium);
		palladiumPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFeature(v);
				new TrackPageviewTask().execute("/palladiumPricePage");
			}
		});
		
		// In the ad-free case this button is already hidden, so the listener only matters for
		// other users.
		Button rateButton = (Button) findViewById(R.id.home_btn_rate);
		rateButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				invokeAndroidMarketAppPage();
			}
		});
		
		setupAboutDialog();
		
		initializeBilling();
	}
	
	private void initializeBilling() {
		
		if(mHelper == null) {
			// The public key used to verify purchases comes from CryptoHelper.
			mHelper = new IabHelper(this, CryptoHelper.decryptGSPCPublicKey());
			mHelper.startSetup(    
					new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							// A null helper means onDestroy ran before setup finished, so the late
							// result is dropped.
							if (mHelper == null) return;
							if (!result.isSuccess()) {
								// Failure is only logged (isAlert is false). Because
								// mBillingServiceReady stays false, the user sees the explanation
								// later, when they tap upgrade.
								complain("Problem setting up in-app billing: " + result.getMessage(), false);
								return;
							}
							else 
								mBillingServiceReady = true;
						}
					});
		}
	}
	
	/**
	 * Has the public void (View) signature that a layout onClick attribute needs. It only asks for
	 * confirmation; the purchase starts on OK.
	 */
	public void onUpgradeClicked(View v) {
		
		if(!mBillingServiceReady) {
			alert("Purchase requires Google Play Store (Billing) available on your Android phone.");
		}
		else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.title_upgradeadfree);
			alertDialog.setMessage(R.string.adfreebuynow);
			alertDialog.setIcon(R.drawable.adfree_button_t);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String payload = "";

					// 10001 is the request code the purchase result carries back into
					// onActivityResult, where mHelper.handleActivityResult receives it.
					mHelper.launchPurchaseFlow(HomeActivity.this, "gspc.permanent.ad_removal", 10001, 
							mPurchaseFinishedListener, payload);
				}
			});
			
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			alertDialog.show();
		}	
		
	}
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
			
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				
				// Is it a failure?
				
				if(mHelper != null) {
					
					// Cancellation is checked before isSuccess so a user cancel gets a toast
					// rather than an error dialog.
					if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
						toast("Purchase is canceled");
					}
					else if(!result.isSuccess()) {
						complain("Error purchasing: " + result.getMessage() + "\n" +
								"Please try again later.", true);
						
						// The "Item Already Owned" case is detected by substring. The error alert
						// is still shown, then ad-free is granted and home reloads.
						if(result.getMessage().contains("7:Item Already Owned")) {
							toast("Looks like you already bought this. Refresh to premium edition now.");
							
							IAPHelper.setAdFree(true, HomeActivity.this);
							goHome(HomeActivity.this);
						}
						
						return;
					}
					else {
						// Only the ad-removal SKU grants ad-free; a successful purchase of any
						// other SKU changes nothing.
						if(purchase.getSku().equals("gspc.permanent.ad_removal")) {	
							toast("Welcome Premium User, Thank You For Your Purchase.");
							IAPHelper.setAdFree(true, HomeActivity.this);
							goHome(HomeActivity.this);
						}
					}
				}
			}
		
	};
	private void setupGoogleAnalytics() {
		new StartGATrackerTask().execute(HomeActivity.this);

	}
	
	/**
	 * Starts the shared tracker off the UI thread, using what[0] as its context.
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> {

		@Override
		protected Void doInBackground(Activity... what) {
			
			try {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start("UA-00000000-0", what[0]);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Logs the path in what[0] and dispatches it at once; any exception is printed and swallowed,
	 * so a failed page view never reaches the caller.
	 */
	public class TrackPageviewTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... what) {
			
			try {
				tracker.trackPageView(what[0]);
				tracker.dispatch();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return "";
		}
		
	}
	
	/**
	 * Every message is logged; only isAlert true also shows a dialog.
	 */
	private void complain(String message, boolean isAlert) {
		
		
		Log.e("IAP", "**** IAP Error: " + message);
		if(isAlert)
			alert("Error: " + message);
	}
	
	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		
		bld.setMessage(message);
		// A null listener means the OK button just dismisses the dialog.
		bld.setNeutralButton("OK", null);
		
		Log.d("IAP", "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	    
	    // Disposing and nulling the helper makes the pending billing callbacks return early.
	    if(mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	    
	    try {
	    	if(tracker != null) {
	    		tracker.stop();
	    	}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	    
	@Override
	protected void onPause() {
		super.onPause();
	    uiHelper.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		uiHelper.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
	
	/**
	 * Refresh reloads the home screen through goHome.
	 */
	@Override
	public void onClickRefresh(View v) {
		
		// Go home
		goHome(this);
	}
	
	
	/**
	 * The no-argument form serves the rate button listener; the View form below suits a layout
	 * onClick attribute.
	 */
	public void invokeAndroidMarketAppPage() {
		
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obverex.preciousmetaltracker"));
		startActivity(goToMarket);
	}
	
	public void invokeAndroidMarketAppPage(View v) {
		
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obverex.preciousmetaltracker"));
		startActivity(goToMarket);
		
	}
	
	/**
	 * Shares the app itself, using the SHAREAPP mode.
	 */
	public void onClickShare(View v) {
		ShareHelper sh = new ShareHelper(
				this,
				ShareHelper.SHAREAPP);
		sh.share();
	}
	
	
	/**
	 * Lets other code log a page through this activity's tracker task.
	 */
	public void extendedTrackPageView(String trackContent) {
		new TrackPageviewTask().execute(trackContent);
	}
	
	public void trackFBPendingDialogCall(FacebookDialog dialog) {
		// present() shows the dialog, and its pending call is registered so the result delivered
		// to onActivityResult can be matched to it.
		uiHelper.trackPendingDialogCall(dialog.present());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Each result goes first to the Facebook helper, which logs errors or success, and then to
	    // the billing helper.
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
	    
	    if(mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Not handled by the billing helper, so pass it on
			super.onActivityResult(requestCode, resultCode, data);
		}
	
	}
	
	@Override
	public void onBackPressed() {
		
		// When crossPromotionDialog returns true, the back press is consumed and the activity
		// stays open.
		if(!crossPromotionDialog()) {
			super.onBackPressed();
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// Repeats onCreate's choice between tablet portrait, tablet landscape and phone-only
		// portrait.
		if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ) {	
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				setContentView(R.layout.activity_home_tablet);
			else
				setContentView(R.layout.activity_home_tablet_landscape);
		}
		else {
			// Only normal phone size or unknown
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_home);
		}
		
		setTitleFromActivityLabel(R.id.title_text);
		
		// Here ad-free only hides the upgrade button; the button swap from onCreate is not
		// repeated.
		if(IAPHelper.getAdFree(this))
			findViewById(R.id.home_btn_adfree).setVisibility(View.GONE);
		
		setupGoogleAnalytics();
		
		setupAboutDialog();
		
		// Calling onResume directly makes uiHelper.onResume run again after the rebuild.
		onResume();
		
	}

}
