/*
 * Routes taps on the news feed screen's shortcut popup menu to the matching screen. showPopup
 * builds a PopupMenu anchored to the tapped view. It inflates the news feed shortcut menu into it
 * and registers this activity as the listener. Each chosen item then arrives in onMenuItemClick,
 * which starts the activity tied to that item's id.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * 
 *
 * Shows the shortcut menu using PopupMenu (on devices running ICS or later)
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NewsFeedActivityICS extends NewsFeedActivity implements PopupMenu.OnMenuItemClickListener {
	
	@SuppressWarnings("boxing")
	@Override
	public boolean onMenuItemClick(MenuItem item) {	
		// Stays true for every handled id; only the default branch clears it, which tells the menu
		// the click was not consumed.
		boolean result = true;
        switch (item.getItemId()) {
            case R.id.item_overview: {
                Intent i = new Intent(getApplicationContext(), OverviewActivityICS.class);
                startActivity(i);
                break;
            }
            case R.id.item_goldprice: {
                Intent i = new Intent(getApplicationContext(), GoldPricesActivityICS.class);
                startActivity(i);
                break;
            }
            case R.id.item_silverprice: {
                Intent i = new Intent(getApplicationContext(), SilverPricesActivityICS.class);
                startActivity(i);
                break;
            }
            case R.id.item_platinumprice: {
                Intent i = new Intent(getApplicationContext(), PlatinumPricesActivityICS.class);
                startActivity(i);
                break;
            }
            case R.id.item_palladiumprice: {
                Intent i = new Intent(getApplicationContext(), PalladiumPricesActivityICS.class);
                startActivity(i);
                break;
            }
            case R.id.item_goldsilverratio: {
                Intent i = new Intent(getApplicationContext(), GoldSilverRatioActivityICS.class);
                startActivity(i);
                break;
            }
            case R.id.item_goldsilvernews: {
                // Reopening this same screen adds FLAG_ACTIVITY_SINGLE_TOP, so when this screen is
                // already on top of the task, the existing instance receives the intent instead of
                // a second copy being stacked on it.
                Intent i = new Intent(getApplicationContext(), NewsFeedActivityICS.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                break;
            }   
            // Ids outside the shortcut menu fall here and start nothing.
            default: {
                result = false;
                break;
            } 
        }
        return result;
	}
	
	/**
	 * inflate the shortcut_menu_newsfeed menu when the menu button is clicked
	 * @param v
	 */
	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		// Registering this activity sends every item tap to onMenuItemClick above.
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.shortcut_menu_newsfeed);
		popup.show();
	} 
}
