package com.obverex.preciousmetaltracker;

import static com.obverex.preciousmetaltracker.TestSupport.awaitNextStarted;
import static com.obverex.preciousmetaltracker.TestSupport.idle;
import static com.obverex.preciousmetaltracker.TestSupport.nextStarted;
import static com.obverex.preciousmetaltracker.TestSupport.nextStartedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.preciousmetaltracker.util.SplashScreenHelper;
import com.obverex.util.HelperUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, the home dashboard, ad removal and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private MockedStatic<HelperUtils> helperUtils;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		helperUtils = Mockito.mockStatic(HelperUtils.class, Mockito.CALLS_REAL_METHODS);
		// Every random chance fails, so the probability-driven branches stay off unless a test
		// turns them on.
		helperUtils.when(() -> HelperUtils.randomCheckWithProbability(anyInt())).thenReturn(false);
		// Null takes the path for a page that cannot be had, so no test touches the network.
		helperUtils.when(() -> HelperUtils.downloadHTML(anyString(), anyInt())).thenReturn(null);
	}

	@After
	public void tearDown() {
		helperUtils.close();
	}

	private String splashFooterThenHome() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		String footer = ((TextView) splash.findViewById(R.id.gspcversion)).getText().toString();
		// The splash must start HomeActivity and finish itself.
		Intent next = awaitNextStarted();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return footer;
	}

	@Test
	public void splashShowsVersionThenGoesHome() throws Exception {
		assertEquals("Version 1.0", splashFooterThenHome());
		// A fresh database has no adfree row, which reads as not ad-free.
		assertFalse(IAPHelper.getAdFree(context));

		IAPHelper.setAdFree(true, context);
		// The footer depends on the ad-free flag at the time the splash opens.
		assertEquals("Version 1.0 (PREMIUM EDITION)", splashFooterThenHome());
	}

	@Test
	public void featureButtonsOpenTheirScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// buttons and screens are paired by index.
		int[] buttons = { R.id.home_btn_overview, R.id.home_btn_gold, R.id.home_btn_silver, R.id.home_btn_platinum,
				R.id.home_btn_palladium, R.id.home_btn_goldsilverratio, R.id.home_btn_newsfeed };
		Class<?>[] screens = { OverviewActivityICS.class, GoldPricesActivityICS.class, SilverPricesActivityICS.class,
				PlatinumPricesActivityICS.class, PalladiumPricesActivityICS.class, GoldSilverRatioActivityICS.class,
				NewsFeedActivityICS.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStartedClass());
		}

		home.findViewById(R.id.home_btn_rate).performClick();
		// The rate button opens the store page for this package.
		assertEquals("market://details?id=com.obverex.preciousmetaltracker", nextStarted().getDataString());
	}

	@Test
	public void upgradeEndsUnpaid() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_btn_adfree).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button starts the purchase. Here it ends canceled: a toast shows, the flag
		// stays off and no screen starts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("Purchase is canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(IAPHelper.getAdFree(context));
		assertNull(nextStarted());
	}

	@Test
	public void adFreeShowsNoAdsAndTheRoundRateButton() {
		GoldPricesActivityICS withAds = Robolectric.buildActivity(GoldPricesActivityICS.class).setup().get();
		// With ads, the ad layout holds one child. The round rate button exists only in the
		// ad-free layout, so findViewById gives null here.
		assertEquals(1, ((LinearLayout) withAds.findViewById(R.id.layout_ad)).getChildCount());
		HomeActivity homeWithAds = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(homeWithAds.findViewById(R.id.rate_round_button));

		IAPHelper.setAdFree(true, context);
		GoldPricesActivityICS adFree = Robolectric.buildActivity(GoldPricesActivityICS.class).setup().get();
		assertEquals(0, ((LinearLayout) adFree.findViewById(R.id.layout_ad)).getChildCount());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Ad-free hides both the upgrade button and the square rate button; the round button
		// replaces the latter.
		assertEquals(View.GONE, home.findViewById(R.id.home_btn_adfree).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_btn_rate).getVisibility());
		home.findViewById(R.id.rate_round_button).performClick();
		assertEquals("market://details?id=com.obverex.preciousmetaltracker", nextStarted().getDataString());
	}

	@Test
	@Config(qualifiers = "large")
	public void rotatedTabletKeepsItsButtons() {
		IAPHelper.setAdFree(true, context);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		// The leading "+" adds landscape to the current qualifiers instead of replacing them.
		RuntimeEnvironment.setQualifiers("+land");
		HomeActivity home = controller.configurationChange().get();

		home.findViewById(R.id.home_btn_gold).performClick();
		assertEquals(GoldPricesActivityICS.class.getName(), nextStartedClass());
		assertEquals(View.GONE, home.findViewById(R.id.home_btn_adfree).getVisibility());
		home.findViewById(R.id.home_btn_rate).performClick();
		assertEquals("market://details?id=com.obverex.preciousmetaltracker", nextStarted().getDataString());
	}

	@Test
	public void optionsMenuAboutAndExit() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Menu item 1 is About and item 2 is Exit.
		shadowOf(home).clickMenuItem(1);
		assertSame(home.aboutDialog, ShadowDialog.getLatestDialog());
		assertTrue(home.aboutDialog.isShowing());

		// Random chances now pass, so Exit shows the cross-promotion dialog.
		helperUtils.when(() -> HelperUtils.randomCheckWithProbability(anyInt())).thenReturn(true);
		shadowOf(home).clickMenuItem(2);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("NO THANKS", exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// NO THANKS turns the cross-promote flag off and then finishes the activity.
		exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(home.isFinishing());
		assertFalse(SplashScreenHelper.havePermissionToCrossPromote(context));

		// Once the flag is off, Exit finishes at once. The latest dialog is still the earlier one.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(again).clickMenuItem(2);
		assertTrue(again.isFinishing());
		assertSame(exit, ShadowDialog.getLatestDialog());
	}
}
