package com.obverex.preciousmetaltracker;

import static com.obverex.preciousmetaltracker.TestSupport.idle;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.obverex.preciousmetaltracker.pojo.News;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.util.HelperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every screen opens on phones and tablets, in portrait and landscape, with ads and ad-free, and
 * each of its buttons reaches the method it names.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void everyScreenOpensInEveryLayoutAndItsButtonsWork() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Class<?>[] screens = { HomeActivity.class, OverviewActivityICS.class, GoldPricesActivityICS.class,
				SilverPricesActivityICS.class, PlatinumPricesActivityICS.class, PalladiumPricesActivityICS.class,
				GoldSilverRatioActivityICS.class, OtherChartsActivity.class, NewsFeedActivityICS.class,
				NewsListActivity.class, NewsPreviewActivity.class };
		// Never fetched, because downloadHTML is stubbed to return null below. The icon is null so
		// the feed can be put in extras.
		NewsFeed feed = new NewsFeed("Local News", null, "http://127.0.0.1:9/rss");
		try (MockedStatic<HelperUtils> helperUtils = Mockito.mockStatic(HelperUtils.class, Mockito.CALLS_REAL_METHODS)) {
			helperUtils.when(() -> HelperUtils.downloadHTML(anyString(), anyInt())).thenReturn(null);
			// Four configurations, two ad states and eleven screens make 88 launches.
			for (String qualifiers : new String[] { "port", "land", "large-port", "large-land" }) {
				// Without a leading "+", setQualifiers replaces the previous qualifiers.
				RuntimeEnvironment.setQualifiers(qualifiers);
				for (boolean adFree : new boolean[] { false, true }) {
					IAPHelper.setAdFree(adFree, context);
					for (Class<?> screen : screens) {
						// Every screen gets every extra it might read, under both feed keys and
						// the news key.
						Intent intent = new Intent(context, screen).putExtra("selectednewsfeed", feed).putExtra("feed", feed)
								.putExtra("news", new News("Gold climbs", "http://news.example/gold", null, "Gold rose.", null));
						Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
						idle();
						// android.R.id.content is the root of the activity's own layout.
						clickButtons(activity.findViewById(android.R.id.content));
						idle();
					}
				}
			}
		}
	}

	private static void clickButtons(View view) {
		// ImageButton is not a Button subclass, so both are tested. Other clickable views are not
		// clicked.
		if (view instanceof Button || view instanceof ImageButton) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
