package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/*
 A subclass of GoldSilverRatioActivity adding the popup navigation menu.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GoldSilverRatioActivityICS extends GoldSilverRatioActivity
implements PopupMenu.OnMenuItemClickListener {

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false for ids not in the list lets the menu pass the click on.
        boolean handle = true;
        switch (item.getItemId()) {
            // handle menu clicks
            // 1. overview page
            case R.id.item_overview:
                startActivity(new Intent(getApplicationContext(), OverviewActivityICS.class));
                break;
            // 2. gold price page
            case R.id.item_goldprice:
                startActivity(new Intent(getApplicationContext(), GoldPricesActivityICS.class));
                break;
            // 3. silver price page
            case R.id.item_silverprice:
                startActivity(new Intent(getApplicationContext(), SilverPricesActivityICS.class));
                break;
            // 4. platinum price page
            case R.id.item_platinumprice:
                startActivity(new Intent(getApplicationContext(), PlatinumPricesActivityICS.class));
                break;
            // 5. palladium price page
            case R.id.item_palladiumprice:
                startActivity(new Intent(getApplicationContext(), PalladiumPricesActivityICS.class));
                break;
            // 6. gold-silver ratio page
            case R.id.item_goldsilverratio:
                startActivity(new Intent(getApplicationContext(), GoldSilverRatioActivityICS.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            // 7. gold-silver 24-hr news page
            case R.id.item_goldsilvernews:
                startActivity(new Intent(getApplicationContext(), NewsFeedActivityICS.class));
                break;
            default:
                handle = false;
                break;
        }
        return handle;
    }

    /**
     * Method tied to the XML android:onClick handler; shows the
     * navigation popup menu anchored to the given view.
     *
     * @param v The view which called this method.
     */
    public void showPopup(View v) {
        // popup menu for navigation
        PopupMenu popup = new PopupMenu(this, v);
        // Registered before show() so that clicks reach onMenuItemClick above.
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.shortcut_menu_goldsilverratio);
        popup.show();
    }
}
