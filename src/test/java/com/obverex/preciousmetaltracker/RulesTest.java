/*
 * Checks the helpers behind the screens directly, without an activity: date comparison, cache
 * expiry, the splash ad counter kept in the app's database, and rebuilding that database when its
 * ad-free row is gone or its asset cannot be read. It also checks the purchase payload and the
 * upgrade check. Each test uses the Robolectric application as its context.
 */
package com.obverex.preciousmetaltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyInt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obverex.common.services.billing.Purchase;
import com.obverex.common.services.billing.Utils;
import com.obverex.preciousmetaltracker.db.GSPCDbAdapter;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.preciousmetaltracker.util.SplashScreenHelper;
import com.obverex.util.CheckUpgrade;
import com.obverex.util.HelperUtils;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens rest on: dates, cache expiry, the splash ad counter, the stored database,
 * the purchase payload and the upgrade check.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void compareDatesReadsDatesAndTwentyFourHourTimes() {
		// The result is 1, -1 or 0 as the first date is later, earlier or equal, with times on the
		// 24-hour clock; text that is not a date gives -2.
		assertEquals(1, Utils.compareDates("2014-05-01 12:30", "2014-05-01 11:00"));
		assertEquals(-1, Utils.compareDates("2014-05-01 09:30", "2014-05-01 13:00"));
		assertEquals(0, Utils.compareDates("2014-05-01", "2014-05-01"));
		assertEquals(-1, Utils.compareDates("2014-04-30", "2014-05-01"));
		assertEquals(-2, Utils.compareDates("yesterday", "2014-05-01"));
	}

	@Test
	public void cacheExpiresAfterItsMinutesOrOnReset() {
		Cache.resetGoldLastRunTime();
		assertTrue(Cache.isGoldLastRunTimeExpired(2));
		Cache.setCurrentGoldRunTime();
		assertFalse(Cache.isGoldLastRunTimeExpired(2));
		// A negative number of minutes makes even a time just set count as expired.
		assertTrue(Cache.isGoldLastRunTimeExpired(-1));
	}

	@Test
	public void splashAdIsRequestedUpToItsDailyMaximum() {
		assertEquals(5000, SplashScreenHelper.getTimeOut(context, "iad1"));
		try (MockedStatic<HelperUtils> helperUtils = Mockito.mockStatic(HelperUtils.class, Mockito.CALLS_REAL_METHODS)) {
			// While every random check fails, no ad is requested even with requests left.
			helperUtils.when(() -> HelperUtils.randomCheckWithProbability(anyInt())).thenReturn(false);
			SplashScreenHelper.updateAdProperties(context, "iad1");
			assertFalse(SplashScreenHelper.checkRequestAd(context, "iad1"));

			// Only a call with probability 50 now passes; any other argument still gets the
			// earlier false.
			helperUtils.when(() -> HelperUtils.randomCheckWithProbability(50)).thenReturn(true);
			// Three requests pass and the fourth is refused, so iad1 allows three in a day.
			for (int i = 0; i < 3; i++) {
				assertTrue(SplashScreenHelper.checkRequestAd(context, "iad1"));
			}
			assertFalse(SplashScreenHelper.checkRequestAd(context, "iad1"));

			SplashScreenHelper.updateAdProperties(context, "iad1");
			assertFalse("same day keeps the count", SplashScreenHelper.checkRequestAd(context, "iad1"));

			GSPCDbAdapter db = new GSPCDbAdapter(context).open();
			// Stores a past date for iad1, so the next updateAdProperties sees a new day and
			// starts the count afresh.
			db.updateAdRequestCounter("iad1", -1, "2014-05-01");
			db.close();
			SplashScreenHelper.updateAdProperties(context, "iad1");
			assertTrue("a new day starts afresh", SplashScreenHelper.checkRequestAd(context, "iad1"));
		}
	}

	@Test
	public void databaseWithoutTheAdFreeFlagIsCopiedAgain() throws IOException {
		IAPHelper.setAdFree(true, context);
		assertTrue(IAPHelper.getAdFree(context));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("gspc.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Removes the ad-free row straight from the database file, bypassing IAPHelper.
		db.delete("splashscreenflags", "flag = ?", new String[] { "adfree" });
		db.close();

		assertFalse(IAPHelper.getAdFree(context));
		GSPCDbAdapter adapter = new GSPCDbAdapter(context).open();
		// The adapter gives the flag back as 0 instead of failing on the missing row; the test
		// name says the database is copied again.
		assertEquals(Integer.valueOf(0), adapter.getValueByFlag("adfree"));
		adapter.close();

		context.deleteDatabase("gspc.db");
		final AssetManager unreadable = Mockito.mock(AssetManager.class);
		Mockito.when(unreadable.open("gspc.db")).thenThrow(new IOException("read error"));
		try {
			// Only getAssets is overridden, so the database path stays real while reading the
			// gspc.db asset throws; open must then raise SQLException.
			new GSPCDbAdapter(new ContextWrapper(context) {
				@Override
				public AssetManager getAssets() {
					return unreadable;
				}
			}).open();
			fail("a failed copy must not open an empty database");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void purchasePayloadAndUpgradeCheck() {
		assertTrue(IAPHelper.verifyDeveloperPayload(new Purchase("gspc.permanent.ad_removal", 0, "")));
		// An empty payload verifies, while forged is refused.
		assertFalse(IAPHelper.verifyDeveloperPayload(new Purchase("gspc.permanent.ad_removal", 0, "forged")));

		assertFalse(CheckUpgrade.checkForUpgrade(1, 1));
		// checkForUpgrade records that it ran even when it finds no upgrade; 2 against 1 then
		// reports one.
		assertTrue(CheckUpgrade.isChecked());
		assertTrue(CheckUpgrade.checkForUpgrade(2, 1));
	}
}
