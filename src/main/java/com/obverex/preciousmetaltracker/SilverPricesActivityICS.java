/*
 * Gives the silver price screen, built on SilverPricesActivityV2, an ICS popup shortcut menu.
 * showPopup inflates the silver menu onto a PopupMenu at the given view with this activity as
 * listener, and onMenuItemClick starts the ICS screen matching the chosen id.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * TargetApi only suppresses lint for the ICS PopupMenu calls; with no runtime check, this class
 * must only be started on ICS or later.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SilverPricesActivityICS extends SilverPricesActivityV2 implements PopupMenu.OnMenuItemClickListener {

	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Intent intent = null;
		// Remains false for any id the switch does not match, so the popup treats such clicks as
		// unhandled.
		boolean isOnMenuItemHandled = false;
		switch (item.getItemId()) {
		case R.id.item_overview:
			isOnMenuItemHandled = true;
			// Each target is an ICS subclass, so navigation keeps the popup menu available.
			intent = new Intent(getApplicationContext(), OverviewActivityICS.class);
			startActivity(intent);
			break;
		case R.id.item_goldprice:
			isOnMenuItemHandled = true;
			intent = new Intent(getApplicationContext(), GoldPricesActivityICS.class);
			startActivity(intent);
			break;
		case R.id.item_silverprice:
			isOnMenuItemHandled = true;
			// Already on this screen: SINGLE_TOP keeps it from stacking a copy.
			intent = new Intent(getApplicationContext(), SilverPricesActivityICS.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.item_palladiumprice:
			isOnMenuItemHandled = true;
			intent = new Intent(getApplicationContext(), PalladiumPricesActivityICS.class);
			startActivity(intent);
			break;
		case R.id.item_platinumprice:
			isOnMenuItemHandled = true;
			intent = new Intent(getApplicationContext(), PlatinumPricesActivityICS.class);
			startActivity(intent);
			break;
		case R.id.item_goldsilverratio:
			isOnMenuItemHandled = true;
			intent = new Intent(getApplicationContext(), GoldSilverRatioActivityICS.class);
			startActivity(intent);
			break;
		case R.id.item_goldsilvernews:
			isOnMenuItemHandled = true;
			intent = new Intent(getApplicationContext(), NewsFeedActivityICS.class);
			startActivity(intent);
			break;
		}
		
		return isOnMenuItemHandled;

	}
	
	/**
	 * A new popup is created per call; the listener attached first sends item taps to
	 * onMenuItemClick.
	 */
	public void showPopup(View v) {
	    PopupMenu popup = new PopupMenu(this, v);
	    popup.setOnMenuItemClickListener(this);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.shortcut_menu_silver, popup.getMenu());
	    popup.show();
	}

}
