/*
 * Adds a popup shortcut menu to the gold prices screen. showPopup inflates the gold shortcut menu
 * with this activity as its listener, and onMenuItemClick maps each chosen item to the ICS version
 * of the matching screen.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Gold prices screen with a popup shortcut menu (API 14+).
 * */


@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GoldPricesActivityICS  extends GoldPricesActivityV2 
implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Returns true when the item id is handled and false otherwise, so unknown items stay
	 * unconsumed.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) { 
		boolean result = true;
		switch (item.getItemId()) { 
		case R.id.item_goldprice:  
			// SINGLE_TOP reuses this screen when it is already on top rather than stacking a
			// second gold screen.
			startActivity(new Intent(getApplicationContext(), GoldPricesActivityICS.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			break; 
		case R.id.item_silverprice:  
			startActivity(new Intent(getApplicationContext(), SilverPricesActivityICS.class));
			break; 
		case R.id.item_platinumprice:  
			startActivity(new Intent(getApplicationContext(), PlatinumPricesActivityICS.class));
			break; 
		case R.id.item_palladiumprice:  
			startActivity(new Intent(getApplicationContext(), PalladiumPricesActivityICS.class));
			break; 
		case R.id.item_overview:  
			startActivity(new Intent(getApplicationContext(), OverviewActivityICS.class));
			break; 
		case R.id.item_goldsilverratio:  
			startActivity(new Intent(getApplicationContext(), GoldSilverRatioActivityICS.class));
			break; 
		case R.id.item_goldsilvernews:  
			startActivity(new Intent(getApplicationContext(), NewsFeedActivityICS.class));
			break; 
		// Ids outside the gold shortcut menu reach here.
		default: 
			result = false; 
			
		} 
		return result; 
	} 

	/**
	 * The (View) signature fits a layout onClick handler, and the menu anchors to the clicked
	 * view.
	 */
	public void showPopup(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);

		// The listener is set to this activity, so selections from the inflated menu reach
		// onMenuItemClick above.
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.inflate(R.menu.shortcut_menu_gold);
		popupMenu.show();
	}

}
