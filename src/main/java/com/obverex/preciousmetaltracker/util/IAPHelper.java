package com.obverex.preciousmetaltracker.util;

import android.content.Context;

import com.obverex.common.services.billing.Purchase;
import com.obverex.preciousmetaltracker.db.GSPCDbAdapter;

/**
 * The stored ad-free flag, which the ad-removal purchase sets.
 */
public class IAPHelper {

	public static boolean getAdFree(Context context) {
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		Integer value = db.getValueByFlag("adfree");
		db.close();
		// A missing flag row reads as null and counts as not ad-free. Only 1 counts as ad-free;
		// the null check comes first so unboxing cannot throw.
		return value != null && value == 1;
	}

	public static void setAdFree(boolean adFree, Context context) {
		GSPCDbAdapter db = new GSPCDbAdapter(context).open();
		db.setValueByFlag("adfree", adFree ? "1" : "0", null);
		db.close();
	}

	/**
	 * HomeActivity starts the purchase flow with an empty developer payload.
	 */
	public static boolean verifyDeveloperPayload(Purchase purchase) {
		// Written as "".equals(...) so that a null payload gives false rather than throwing.
		return "".equals(purchase.getDeveloperPayload());
	}
}
