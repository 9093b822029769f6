package com.obverex.preciousmetaltracker.util;

import android.content.Context;
import android.database.Cursor;

import com.obverex.common.services.billing.Utils;
import com.obverex.preciousmetaltracker.db.GSPCDbAdapter;
import com.obverex.util.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Splash-screen ad rules for an ad tag such as "iad1", kept in the adproperties and
 * adrequestcounter tables, and the cross-promotion flag.
 */
public class SplashScreenHelper {

	private static String today() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. The day
		// boundary follows the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Starts the tag's request count afresh when its date is not today.
	 */
	public static void updateAdProperties(Context context, String ad) {
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		Cursor c = db.fetchAdRequestCounter(ad);
		// Column 2 of adrequestcounter holds the date. When the tag has no row, nothing is reset.
		if (c.moveToFirst() && Utils.compareDates(c.getString(2), today()) != 0) {
			db.updateAdRequestCounter(ad, 0, today());
		}
		c.close();
		db.close();
	}

	/**
	 * Requests the ad with showadprob percent chance while fewer than maxshowadperday requests were
	 * made today, and counts the request it allows.
	 */
	public static boolean checkRequestAd(Context context, String ad) {
		boolean request = false;
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		Cursor props = db.fetchAdProperties(ad);
		Cursor counter = db.fetchAdRequestCounter(ad);
		// Without a row in both tables, no ad is requested.
		if (props.moveToFirst() && counter.moveToFirst()) {
			// Columns are read as text, so a non-numeric value throws NumberFormatException.
			int count = Integer.parseInt(counter.getString(1));
			// The count is checked first, so the random draw happens only under the daily limit.
			// With maxshowadperday 3 and showadprob 50, about half of the calls request an ad
			// until 3 requests are counted; after that none do that day.
			if (count < Integer.parseInt(props.getString(3))
					&& HelperUtils.randomCheckWithProbability(Integer.parseInt(props.getString(2)))) {
				db.updateAdRequestCounter(ad, count + 1, null);
				request = true;
			}
		}
		props.close();
		counter.close();
		db.close();
		return request;
	}

	/**
	 * The splash screen's wait for the ad, in milliseconds.
	 */
	public static int getTimeOut(Context context, String ad) {
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		Cursor c = db.fetchAdProperties(ad);
		// The tag must have an adproperties row; otherwise getString on the unpositioned cursor
		// throws.
		c.moveToFirst();
		int timeout = Integer.parseInt(c.getString(1));
		c.close();
		db.close();
		return timeout;
	}

	/**
	 * Adds the crosspromote flag, allowed, where it is missing.
	 */
	public static boolean havePermissionToCrossPromote(Context context) {
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		Integer value = db.getValueByFlag("crosspromote");
		if (value == null) {
			// The first call stores the flag as allowed. Afterwards the stored value decides, and
			// disableCrossPromoteFlag sets it to 0.
			db.addNewCrossPromoteFlag("1", today());
			value = 1;
		}
		db.close();
		return value == 1;
	}
}
