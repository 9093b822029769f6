package com.obverex.preciousmetaltracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.common.services.billing.IabHelper;
import com.obverex.common.services.billing.IabResult;
import com.obverex.common.services.billing.Inventory;
import com.obverex.common.services.billing.Purchase;
import com.obverex.common.services.billing.Utils;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.preciousmetaltracker.util.SplashScreenHelper;
import com.obverex.util.CheckUpgrade;
import com.obverex.util.CryptoHelper;
import com.obverex.util.HelperUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that runs billing setup, an upgrade check and analytics, then waits for an
 * interstitial or a timeout before moving on to HomeActivity.
 */
public class SplashScreenActivity extends Activity {		
	private Timer waitTimer;
	private int wait_time;
	/**
	 * Set by the timeout and by onPause so a late onAdLoaded never shows the ad over a screen that
	 * has already moved on.
	 */
	private boolean interstitialCanceled = false;
	private InterstitialAd interstitial;
    
    // The helper object
    private IabHelper mHelper;
    
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    
    private GoogleAnalyticsTracker tracker;
    
	protected Tracker newTracker;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
				
		setupGoogleAnalytics();
		
		// Start the async task for checking upgrades
		new StartCheckUpgradeTask().execute(SplashScreenActivity.this);
		
		// Initialize billing routines
		initializeBilling();
	}
	
	// Initialize billing routines
	private void initializeBilling() {
        // Create the helper, passing it our context and the public key to verify signatures with
        if (mHelper == null) {
			mHelper = new IabHelper(this, CryptoHelper.decryptGSPCPublicKey());
            
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // Have we been disposed of in the meantime? If so, continue without billing.
                    if (mHelper == null)  {
                    	// onDestroy nulls mHelper, so a setup callback that arrives afterwards
                    	// lands here. The splash flow still runs so the user is not left stuck.
                    	complain("mHelper is disposed when setting up, we're too late!!", false);
                		toast("mHelper is disposed when setting up, we're too late!!");
                		
                		splashScreenOnCreate();
                        return;
                    }
                    
                    // Billing failure is not fatal: the splash continues and the stored ad-free
                    // flag is left as it was.
                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: " + result.getMessage(), false);
                		toast("Problem setting up in-app billing: " + result.getMessage());                        
                        
                		splashScreenOnCreate();

                		return;
                    }

                    // Query the inventory - this will verify if the user has made
                    // payment before for ad-removal (that's how we'll know if the user
                    // remove ads or not).
                    mHelper.queryInventoryAsync(iabInventoryListener());  
                }
            });
		}
	}	
	
	// Callback for when we finish querying the IAB inventory
	private IabHelper.QueryInventoryFinishedListener iabInventoryListener() {
	    // Every path through this callback except the disposed one ends in splashScreenOnCreate,
	    // which builds the footer, the ad and the timer. A new branch has to call it too, or the
	    // splash never advances.
	    return new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                	complain("mHelper has been disposed when query inventory, we're too late!!", false);
                	toast("mHelper has been disposed when query inventory, we're too late!!");
                	return;
                }
                
	            if (result.isSuccess()) {	            	
		            // A null purchase means the ad-removal item is not owned, and the flag below
		            // then becomes false.
		            Purchase purchasePro = inventory.getPurchase("gspc.permanent.ad_removal");

		            if (purchasePro != null) { 
		            	Log.i("IAP", "Purchase State: " + purchasePro.getPurchaseState());
		            }    	                

		            boolean adRemoved = IAPHelper.getAdFree(getApplicationContext());
		            		            
		            // Check for ad-removal and set the property
		            if (adRemoved) {
		            	// An existing ad-free flag is only re-verified now and then
		            	if (HelperUtils.randomCheckWithProbability(25)) {
		            		// Purchase state 0 together with a valid developer payload is the only
		            		// combination that counts as ad-free. The same expression is repeated
		            		// in the else branch, so both must change together.
		            		IAPHelper.setAdFree((purchasePro != null && purchasePro.getPurchaseState() == 0 && IAPHelper.verifyDeveloperPayload(purchasePro)) ? true : false, getApplicationContext());		            			            		
		            	}		            
		            } else {
		            	// With no ad-free flag stored, ownership is checked on every launch, so a
		            	// new purchase takes effect at once.
		            	IAPHelper.setAdFree((purchasePro != null && purchasePro.getPurchaseState() == 0 && IAPHelper.verifyDeveloperPayload(purchasePro)) ? true : false, getApplicationContext());
		            }
		            
					splashScreenOnCreate();
	            } else {
                    complain("Problem query inventory: " + result.getMessage(), false);
                    toast("Problem query inventory: " + result.getMessage());                                        

                    splashScreenOnCreate();
	            }
	        }	         
	    };	    
	}
	    
	// Check for upgrades if random check has been met
	public class StartCheckUpgradeTask extends AsyncTask<Activity, Activity, Void> {
		@Override
		protected Void doInBackground(Activity... params) {	
			try {
				// Skips the network entirely unless the random check passes and no check has been
				// recorded yet.
				if (CheckUpgrade.randomCheck() && !CheckUpgrade.isChecked()) {
					int ver = 0;
					
					try {
						// If the package lookup fails, ver stays 0.
						ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e1) {
					}
							
					// Starts empty so a failed download falls through the blank check below rather
					// than to a null trim.
					String textContent = "";
					
					try {						
						String url = "http://www.appvendor.example/appver/" + getPackageName() + ".json";									
						textContent = Utils.downloadTextContent(url);
					} catch (Exception e) {		
						toast("Please check your internet connection, it may not be properly connected yet.");
					}
					
					// The response body is expected to be a bare integer version code. Anything
					// that is not a number lands in the NumberFormatException handler.
					if (!"".equals(textContent.trim())) {
						try {							
							boolean upgradeAvail = CheckUpgrade.checkForUpgrade(Integer.parseInt(textContent.trim()), ver);
														
							if (upgradeAvail) {
								final Activity activity = params[0];

								// Dialogs must be shown on the UI thread
								runOnUiThread(new Runnable() {
									public void run() {
										new AlertDialog.Builder(activity)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.upgrade)
										.setMessage(R.string.upgrade_desc)
										.setPositiveButton(R.string.upgrade_yes,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {		  
										        	 invokeAndroidMarketAppPage(); 						             											 				
												}})
										.setNegativeButton(R.string.upgrade_later, null)
										.show();
									}
								});
							}
						} catch (NumberFormatException nfe) {
							toast("Please check your internet connection, it may not be properly connected yet.");
						}
					}
				}
			} catch (Exception e) {			
				e.printStackTrace();
			}
			
			return null;
		}		
	}	
	
	// Invoke the android market app page for this app (for upgrades)
	public void invokeAndroidMarketAppPage() {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=com.obverex.preciousmetaltracker"));
		startActivity(goToMarket);		
	}
	
	/**
	 * Assemble and run the GoogleAnalytics tracker activity
	 */
	public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void>  {
		@Override
		protected Void doInBackground(Activity... params) {
			try {			
				// Runs on a background thread. TrackPageviewTask reads tracker, so it must not run
				// before this assignment.
				tracker = GoogleAnalyticsTracker.getInstance();				
				tracker.start("UA-XXXXXXXX-X", params[0]); 
			} catch (Exception e) {			
				e.printStackTrace();
			}
			
			return null;
		}		
	}
	
	// Setup pagetrackers and the new Tracker	
	private void setupGoogleAnalytics() {		
		// Start the legacy google analytics tracker
		new StartGATrackerTask().execute(SplashScreenActivity.this);
		
		// Obtain a Tracker instance
		newTracker = ((PreciousMetalTrackerApp) getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);
	}

	// Common code to be called in onCreate after querying IAP inventory
	private void splashScreenOnCreate() {
		String versionName = "";
		
        // Just to add something a little bit personal with the version number :-) 
        try {  
        	versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        	
        	// Indicate that this is the premium version
        	if (IAPHelper.getAdFree(SplashScreenActivity.this) == true)  {
        		versionName = versionName + " (PREMIUM EDITION)";
        	}
        	
        } catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, versionName stays empty and the footer shows just "Version ".
			e.printStackTrace();
		}
        
        // Add the version of the footer
        TextView footerVersionView = (TextView) findViewById(R.id.gspcversion);
        footerVersionView.setText("Version " + versionName);                
        
        // Update the ad properties for "iad1"
        SplashScreenHelper.updateAdProperties(this, "iad1");
        
        // Check if ad should be requested based on "iad1" - splash screen interstitial tag name
        boolean reqAd = SplashScreenHelper.checkRequestAd(this, "iad1");

        // The timeout is the longest the splash waits for the ad to load before giving up and
        // going home.
        if (reqAd) {
        	wait_time = SplashScreenHelper.getTimeOut(this, "iad1");
        } else {
        	wait_time = 500; // Short wait when no ad is requested
        }
        
        Log.i("INTERSTITIAL", "Splash Screen Ad Wait Time: " + wait_time);
        
    	// The listener is set and the ad requested before the timer is created. waitTimer is not
    	// assigned until after the request below, so onAdLoaded relies on the load not completing
    	// before then.
    	interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);

        // Whichever fires first wins: onAdLoaded cancels the timer, and the timer marks the ad
        // canceled.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {	             
            	// Only show interstitial if not canceled
            	if (!interstitialCanceled) {            		
            		// Cancel the timer first            		            		
                    waitTimer.cancel();
            		interstitial.show();
            	}
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	// A failed load goes home right away instead of waiting out the timeout.
            	startHomeActivity();
            }
        });
        
    	AdRequest.Builder builder = new AdRequest.Builder();
    	
    	// Add keywords
    	builder.addKeyword("gold");
    	builder.addKeyword("gold bullion");
    	builder.addKeyword("gold coin");  
    	builder.addKeyword("precious metals");
    	builder.addKeyword("silver");
    	builder.addKeyword("silver coins");
    	builder.addKeyword("silver bar");
    	builder.addKeyword("gold bar");
    	builder.addKeyword("forex");
    	builder.addKeyword("money");
    	    	
    	// Only request ad when reqAd has been confirmed (otherwise, just wait for time out)
        if (reqAd) {
            // With no request, no listener callback ever fires, so the 500 ms timer alone moves
            // the splash on.
            interstitial.loadAd(builder.build());
        }
        
        waitTimer = new Timer();        
        waitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Set before posting to the UI thread so an onAdLoaded racing on the UI thread
				// sees the cancel.
				interstitialCanceled = true;
				
				runOnUiThread(new Runnable() {
					public void run() {
						Log.i("INTERSTITIALS", "Didn't load in time!");
						startHomeActivity();
					}            				
				});
			}			            		
		}, wait_time);
	}

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // Disposing and nulling mHelper is what the mHelper == null checks in the billing
        // callbacks detect.
        super.onDestroy();
        
        // Avoid leak in billing routines
        if (mHelper != null) {
        	mHelper.dispose();
            mHelper = null;  
        }          
    }
    
    /**
     * Errors are always logged. A dialog is shown only when showAlert is true, and every caller
     * shown passes false.
     */
    private void complain(String message, boolean showAlert) {
        Log.e("IAP", "**** IAP Error: " + message);
        
        if (showAlert) {
        	alert("Error: " + message);
        }
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("IAP", "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    /**
     * Posts to the UI thread because billing callbacks may arrive off it.
     */
    public void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SplashScreenActivity.this, message, Toast.LENGTH_LONG).show();             
            }
        });        
    }
	
	@Override
	public void onPause() {
		// waitTimer is null until splashScreenOnCreate runs, which waits for billing to finish.
		if (waitTimer != null) {
			waitTimer.cancel();
		}
		
		// Leaving the screen cancels the wait. On return, onResume goes straight home unless an ad
		// has already loaded.
		interstitialCanceled = true;
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
     
		// Shows an ad that loaded while paused. After the ad is dismissed, the next onResume finds
		// interstitialCanceled set and goes home.
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		} else if (interstitialCanceled) {
			startHomeActivity();
		}
	}
	
	private void startHomeActivity() {
		// Continue to the core app
        Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
		startActivity(intent);
		// finish removes the splash from the back stack, so Back from HomeActivity does not return
		// here.
		finish();
	}
	
    public class TrackPageviewTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {			
			try {				
				// tracker is set only by StartGATrackerTask. If it is still null, the exception is
				// caught and the pageview is dropped.
				tracker.trackPageView(params[0]);
				tracker.dispatch();				
			} catch (Exception e) {			
				e.printStackTrace();
			}
			
			return "";
		}		
	}	
}
