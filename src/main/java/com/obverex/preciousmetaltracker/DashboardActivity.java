/*
 * Base activity for the app's screens. It routes dashboard buttons and shortcut ids to the metal,
 * ratio, overview and news screens, picking the pre-ICS or ICS activity class by SDK level, and it
 * supplies shared helpers for titles, toasts and URLs. Subclasses must call setupAboutDialog
 * before the About menu item can work, and setupAdView or showAdView to place a banner; the shared
 * adView field is released in onDestroy. The Exit menu item may first show a randomly triggered
 * cross-promotion dialog, whose buttons open a store page or leave the app by finishing and
 * launching the home screen.
 */
package com.obverex.preciousmetaltracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.preciousmetaltracker.util.DataManager;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.preciousmetaltracker.util.SplashScreenHelper;
import com.obverex.util.HelperUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Pattern;

/**
 * Abstract, so each screen extends it to inherit the click handlers, options menu, about dialog
 * and ad setup.
 */
public abstract class DashboardActivity extends Activity {
	//Google Analytics account
	public static final String GOOGANALYTICS = "YOUR_GOOGLE_ANALYTICS_ID";

	//Admob IDs
	public static final String ADMOBPUBID_GOLD = "YOUR_ADMOB_AD_UNIT_ID_GOLD";
	/**
	 * This and the other ADMOBPUBID constants are ad unit ids, one per screen, meant to be passed
	 * as admobPubId to setupAdView, loadAd or showAdView.
	 */
	public static final String ADMOBPUBID_SILVER = "YOUR_ADMOB_AD_UNIT_ID_SILVER";
	public static final String ADMOBPUBID_PLATINUM = "YOUR_ADMOB_AD_UNIT_ID_PLATINUM";
	public static final String ADMOBPUBID_PALLADIUM = "YOUR_ADMOB_AD_UNIT_ID_PALLADIUM";
	public static final String ADMOBPUBID_OVERVIEW = "YOUR_ADMOB_AD_UNIT_ID_OVERVIEW";
	public static final String ADMOBPUBID_HOME = "YOUR_ADMOB_AD_UNIT_ID_HOME";
	public static final String ADMOBPUBID_NEWSFEED = "YOUR_ADMOB_AD_UNIT_ID_NEWSFEED";
	public static final String ADMOBPUBID_GOLDSILVERRATIO = "YOUR_ADMOB_AD_UNIT_ID_GOLDSILVERRATIO";
	//Admob stuff
	protected AdView adView;
	/**
	 * Stays null until setupAboutDialog runs, and onOptionsItemSelected calls show() on it without
	 * a null check.
	 */
	public Dialog aboutDialog;
	protected Tracker newTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// adView is null when the user is ad-free or no ad was set up. Otherwise the banner is
		// destroyed before the activity is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	 * The (View) signature fits a layout onClick handler. The refresh handler below does the same
	 * thing and just returns to the home screen.
	 */
	public void onClickHome(View v) {
		goHome(this);
	}

	public void onClickRefresh(View v) {
		goHome(this);
	}

	/**
	 * Dispatches on the clicked view's id; an id not listed falls to default and starts nothing.
	 */
	public void onClickFeature(View v) {
		int id = v.getId();
		// Below API 14 the pre-ICS activity classes are started; from API 14 on the ICS subclasses
		// are started instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    	
			switch (id) {
			case R.id.home_btn_overview:
				startActivity(new Intent(getApplicationContext(), OverviewActivity.class));
				break;
			case R.id.home_btn_gold:
				startActivity(new Intent(getApplicationContext(), GoldPricesActivityV2.class));
				break;
			case R.id.home_btn_silver:
				startActivity(new Intent(getApplicationContext(), SilverPricesActivityV2.class));
				break;
			case R.id.home_btn_platinum:
				startActivity(new Intent(getApplicationContext(), PlatinumPricesActivity.class));
				break;
			case R.id.home_btn_palladium:
				startActivity(new Intent(getApplicationContext(), PalladiumPricesActivity.class));
				break;
			case R.id.home_btn_goldsilverratio:
				startActivity(new Intent(getApplicationContext(), GoldSilverRatioActivity.class));
				break;    			
			case R.id.home_btn_newsfeed:
				startActivity(new Intent(getApplicationContext(), NewsFeedActivity.class));
				break;
			default:
				break;
			}

		} else {
			switch (id) {
			case R.id.home_btn_overview:
				startActivity(new Intent(getApplicationContext(), OverviewActivityICS.class));
				break;
			case R.id.home_btn_gold:
				startActivity(new Intent(getApplicationContext(), GoldPricesActivityICS.class));
				break;
			case R.id.home_btn_silver:
				startActivity(new Intent(getApplicationContext(), SilverPricesActivityICS.class));
				break;
			case R.id.home_btn_platinum:
				startActivity(new Intent(getApplicationContext(), PlatinumPricesActivityICS.class));
				break;
			case R.id.home_btn_palladium:
				startActivity(new Intent(getApplicationContext(), PalladiumPricesActivityICS.class));
				break;
			case R.id.home_btn_goldsilverratio:
				startActivity(new Intent(getApplicationContext(), GoldSilverRatioActivityICS.class));
				break; 
			case R.id.home_btn_newsfeed:
				startActivity(new Intent(getApplicationContext(), NewsFeedActivityICS.class));
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Same routing as onClickFeature but from a bare id. It has no overview case, so
	 * home_btn_overview reaches default and starts nothing.
	 */
	public void onClickFeatureById(int id) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			switch (id) {
			case R.id.home_btn_gold:
				startActivity(new Intent(getApplicationContext(), GoldPricesActivityV2.class));
				break;
			case R.id.home_btn_silver:
				startActivity(new Intent(getApplicationContext(), SilverPricesActivityV2.class));
				break;
			case R.id.home_btn_platinum:
				startActivity(new Intent(getApplicationContext(), PlatinumPricesActivity.class));
				break;
			case R.id.home_btn_palladium:
				startActivity(new Intent(getApplicationContext(), PalladiumPricesActivity.class));
				break;
			case R.id.home_btn_goldsilverratio:
				startActivity(new Intent(getApplicationContext(), GoldSilverRatioActivity.class));
				break;
			case R.id.home_btn_newsfeed:
				startActivity(new Intent(getApplicationContext(), NewsFeedActivity.class));
				break;
			default:
				break;
			}
		} else {
			switch (id) {
			case R.id.home_btn_gold:
				startActivity(new Intent(getApplicationContext(), GoldPricesActivityICS.class));
				break;
			case R.id.home_btn_silver:
				startActivity(new Intent(getApplicationContext(), SilverPricesActivityICS.class));
				break;
			case R.id.home_btn_platinum:
				startActivity(new Intent(getApplicationContext(), PlatinumPricesActivityICS.class));
				break;
			case R.id.home_btn_palladium:
				startActivity(new Intent(getApplicationContext(), PalladiumPricesActivityICS.class));
				break;
			case R.id.home_btn_goldsilverratio:
				startActivity(new Intent(getApplicationContext(), GoldSilverRatioActivityICS.class));
				break;
			case R.id.home_btn_newsfeed:
				startActivity(new Intent(getApplicationContext(), NewsFeedActivityICS.class));
				break;
			default:
				break;
			}
		}
	}

	public void goHome(Context context) {
		final Intent intent = new Intent(context, HomeActivity.class);
		// With CLEAR_TOP, if a HomeActivity is already in the task, every activity above it is
		// finished and that instance is brought to the front instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public void setTitleFromActivityLabel(int textViewId) {
		// get the title of this activity
		TextView tv = (TextView) findViewById(textViewId);
		// The check skips layouts that have no view with this id.
		if (tv != null) {
			tv.setText(getTitle());
		}
	}

	public void toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Loads and shows an ad. Uses the publisher ID for accessing adview on admob. 
	 * @param layout
	 * @param admobPubId uniquely identifies the adview
	 */
	protected void setupAdView(LinearLayout layout, String admobPubId) {
		// Do not show ad if the IAP for 'ad free' was performed
		if (!IAPHelper.getAdFree(this)) {
			// Create an ad.
			adView = new AdView(this);   	
			// SMART_BANNER sizes the ad to the screen width, with a height chosen for the device.
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(admobPubId);

			// Add the AdView to the view hierarchy. The view will have no size
			// until the ad is loaded.
			layout.addView(adView);

			// The same ten targeting keywords are also built in loadAd, so keep both lists in step
			// when editing.
			AdRequest.Builder b = new AdRequest.Builder();
			b.addKeyword("gold");
			b.addKeyword("gold bullion");
			b.addKeyword("gold coin");
			b.addKeyword("precious metals");
			b.addKeyword("silver");
			b.addKeyword("silver coins");
			b.addKeyword("silver bar");
			b.addKeyword("gold bar");
			b.addKeyword("forex");
			b.addKeyword("money");

			// build() freezes the keywords into the request that loadAd sends.
			AdRequest adRequest = b.build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Does the same as setupAdView except attaching the view to a layout. It replaces adView and
	 * starts loading, and showAdView attaches it later.
	 */
	protected void loadAd(String admobPubId) {
		// Do not show ad if the IAP for 'ad free' was performed
		if (!IAPHelper.getAdFree(this)) {
			// Create an ad.
			adView = new AdView(this);   	
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(admobPubId);

			AdRequest.Builder b = new AdRequest.Builder();
			b.addKeyword("gold");
			b.addKeyword("gold bullion");
			b.addKeyword("gold coin");
			b.addKeyword("precious metals");
			b.addKeyword("silver");
			b.addKeyword("silver coins");
			b.addKeyword("silver bar");
			b.addKeyword("gold bar");
			b.addKeyword("forex");
			b.addKeyword("money");

			AdRequest adRequest = b.build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		}
	}

	protected void showAdView(LinearLayout layout, String admobPubId) {
		// Do not show ad if the IAP for 'ad free' was performed
		if (!IAPHelper.getAdFree(this)) {
			// An adView already created, for example by an earlier loadAd, is reused without a new
			// request. loadAd runs under the same ad-free check, so adView is set before addView.
			if (adView == null) {
				loadAd(admobPubId);
			}
			
			layout.addView(adView);
		}

	}

	/**
	 * If no installed app handles the URI's scheme, startActivity throws
	 * ActivityNotFoundException.
	 */
	public void invokeUrl(String url) {
		// Use the Intent.ACTION_VIEW action along with the Uri for the URL you
		// want to display
		Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(goToUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group ID, Menu Item ID, Order in the menu, Title
		menu.add(1, 1, 1, "About").setIcon(android.R.drawable.ic_menu_info_details);
		// Ids 1 and 2 are the values onOptionsItemSelected switches on. Returning true makes the
		// menu display.
		menu.add(1, 2, 2, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Logs every selection, including ids the base class handles.
		Log.i("onoptionsitemselected","Menu Item ID: " + item.getItemId());
		switch (item.getItemId()) {
		case 1:
			// Requires setupAboutDialog to have run first; otherwise aboutDialog is null.
			aboutDialog.show();
			break;
		case 2:
			// false means no dialog was shown, so the app leaves at once. When the dialog is
			// shown, its buttons handle leaving.
			if (!crossPromotionDialog()) {
				finish();
				// finish() only closes this activity, so the launcher is started as a new task to
				// send the user to the device home screen.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				break;
			}
			// dialog shown: falls through to the default handling
		default:
			result = super.onOptionsItemSelected(item);
		}    
		return result;
	}

	/**
	 * Unlike goHome, this starts HomeActivity without CLEAR_TOP and finishes the current activity
	 * afterwards.
	 */
	public void startHomeScreen() {
		Intent intent = new Intent(DashboardActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	protected boolean crossPromotionDialog() {
		// randomlyShow is evaluated before the install check, so the permission check and random
		// draw run on every call.
		boolean isShow = randomlyShow();
		// The dialog is shown only when the promoted package is absent and the random check
		// passed. For example, an installed package always yields false and the caller exits.
		if (!promoteAppAlreadyExist("com.oilpricetool") && isShow) {
			//app doesn't exist. prompt to promote
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Exit");
			// Inflated with a null parent because AlertDialog places the view itself.
			View dialoglayout = getLayoutInflater().inflate(R.layout.cross_promote_dialog, null);
			alertDialog.setView(dialoglayout);

			alertDialog.setPositiveButton("DOWNLOAD",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// Opens the store page and leaves this activity running; it does not exit.
					invokeCrossPromotedAppPage("com.oilpricetool");
				}
			});

			alertDialog.setNeutralButton("NO THANKS",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// Records the user's opt-out through DataManager before leaving, then exits
					// like the EXIT button.
					DataManager.disableCrossPromoteFlag(DashboardActivity.this);
					dialog.cancel();
					finish();
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
				}
			});

			alertDialog.setNegativeButton("EXIT",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.cancel();
					finish();
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
				}
			});

			final AlertDialog dialog = alertDialog.create();
			// getButton only returns buttons after show() has created them, so show() must come
			// before the text-size changes.
			dialog.show();
			//set button text size ....
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setTextSize(11);

			Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			negativeButton.setTextSize(11);

			Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			neutralButton.setTextSize(11);

			// Tells onOptionsItemSelected that the dialog now owns the exit.
			return true;		
		}
		return false;
	}

	private boolean randomlyShow() {
		boolean haveToShow = false;

		// Returns false without the random draw when SplashScreenHelper denies permission.
		if (SplashScreenHelper.havePermissionToCrossPromote(this)) {
			//randomly display the promotion, with 30% probability
			haveToShow = HelperUtils.randomCheckWithProbability(30);
		}

		return haveToShow;
	}

	private boolean promoteAppAlreadyExist(String packagename) {
		PackageManager packageManager = getPackageManager();
		try {
			// Only whether the lookup succeeds matters; the GET_ACTIVITIES details are logged and
			// otherwise ignored.
			PackageInfo packageInfo = packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			Log.i("HomeActivity", packageInfo.packageName + " " + packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// NameNotFoundException means the package is not installed, which allows promotion.
			return false;
		}
		return true;
	}

	public void invokeCrossPromotedAppPage(String packagename) {
		// Use the Intent.ACTION_VIEW action along with the Uri for the URL you
		// want to display
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename));
		// The market: scheme is resolved by a store app; with none installed, startActivity throws
		// ActivityNotFoundException.
		startActivity(goToMarket);
	}

	protected void setupAboutDialog() {
		// Each call builds a fresh dialog and replaces the field, so call it once per activity,
		// for example from the subclass's onCreate.
		aboutDialog = new Dialog(this);
		aboutDialog.setContentView(R.layout.about_dialog);
		aboutDialog.setTitle("About");

		TextView email_text = (TextView) aboutDialog.findViewById(R.id.support_content);
		// Linkify turns each match of the support-address pattern in support_content into a
		// mailto: link.
		Linkify.addLinks(email_text, Pattern.compile("support@pricetracker.example"), "mailto:");

		// The three button handlers all route through invokeUrl, so each opens in whatever app
		// handles that URI.
		Button websiteButton = (Button) aboutDialog.findViewById(R.id.about_btn_website);
		websiteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invokeUrl("http://www.pricetracker.example");
			}
		});

		Button fbButton = (Button) aboutDialog.findViewById(R.id.about_btn_facebook);
		fbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invokeUrl("https://www.facebook.com/examplepage");
			}
		});

		Button otherButton = (Button) aboutDialog.findViewById(R.id.about_btn_otherapps);
		otherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invokeUrl("market://search?q=pub:Example+Publisher");
			}
		});
	}
}
